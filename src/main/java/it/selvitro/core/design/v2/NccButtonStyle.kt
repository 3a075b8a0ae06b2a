/*
 * Lists the six button styles, including plain and outlined destructive variants.
 */
package it.selvitro.core.design.v2

enum class NccButtonStyle { Navy, Azure, Outline, Text, Destructive, DestructiveOutline }
