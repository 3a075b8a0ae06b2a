package it.selvitro.ncc.design

/**
 * Button tone.
 */
enum class NccButtonStyle { Navy, Azure, Outline, Text, Destructive, DestructiveOutline }
