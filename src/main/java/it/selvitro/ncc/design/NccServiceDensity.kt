package it.selvitro.ncc.design

/** Densita della ServiceCard. */
enum class NccServiceDensity { Auto, Full, Compact, Wide }
