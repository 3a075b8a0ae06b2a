package it.selvitro.ncc.design

/** Stile SmallButton. */
enum class NccSmallButtonStyle { Azure, Navy, Outline, DestructiveOutline, OkOutline }
