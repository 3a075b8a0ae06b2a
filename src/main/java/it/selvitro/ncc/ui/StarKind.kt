/*
 * Three states for one star: Full, Half or Empty.
 */
package it.selvitro.ncc.ui

enum class StarKind {
    Full,
    Half,
    Empty,
}
