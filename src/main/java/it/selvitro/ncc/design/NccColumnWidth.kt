package it.selvitro.ncc.design

import androidx.compose.ui.unit.Dp

/** Width policy for a column. */
sealed interface NccColumnWidth {
    /** Natural width of the content. */
    data object Wrap : NccColumnWidth

    /** A fixed width. */
    data class Fixed(val width: Dp) : NccColumnWidth

    /** A share of the remaining space. */
    data class Weight(val weight: Float) : NccColumnWidth
}
