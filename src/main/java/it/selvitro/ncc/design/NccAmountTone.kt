package it.selvitro.ncc.design

/**
 * Tone of an [NccAmount]: ink/amber/ok/azure.
 */
enum class NccAmountTone { Ink, Amber, Ok, Azure }
