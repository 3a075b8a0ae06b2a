/*
 * Holds one home tile's kind, title, optional subtitle and test tag, with a badge that defaults to
 * zero.
 */
package it.selvitro.ncc.ui

data class HomeTile(
    val kind: HomeTileKind,
    val title: String,
    val subtitle: String?,
    val testTag: String,
    val badge: Int = 0,
)
