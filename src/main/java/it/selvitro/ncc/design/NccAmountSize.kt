package it.selvitro.ncc.design

/**
 * Size of an [NccAmount].
 */
enum class NccAmountSize { XL, L, M }
