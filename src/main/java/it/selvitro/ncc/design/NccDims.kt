package it.selvitro.ncc.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Page geometry — gutter and reading width, both keyed to the class. */
object NccDims {
    /** Maximum width by content type. */
    fun maxWidth(width: NccPageWidth, c: NccLayoutClass): Dp = when (width) {
        // Pages are uncapped below the wide class and only bounded from wide upward.
        NccPageWidth.Page -> c.pick(compact = Dp.Infinity, regular = Dp.Infinity, wide = 1240.dp, xwide = 1440.dp)
        NccPageWidth.Reading -> c.pick(compact = Dp.Infinity, regular = 760.dp, wide = 880.dp, xwide = 960.dp)
        // Forms stay narrowest, so on a regular class a form is capped at 520dp while reading text
        // gets 760dp.
        NccPageWidth.Form -> c.pick(compact = Dp.Infinity, regular = 520.dp, wide = 560.dp, xwide = 600.dp)
        // Full is never capped, whatever the class.
        NccPageWidth.Full -> Dp.Infinity
    }

    /** Side gutter. */
    fun gutter(c: NccLayoutClass): Dp = c.pick(compact = 20.dp, regular = 28.dp, wide = 40.dp, xwide = 56.dp)

    /** Distance between sections in a page. */
    fun sectionSpacing(c: NccLayoutClass): Dp = c.pick(compact = 24.dp, regular = 28.dp, wide = 32.dp)

    /** Inner padding of a card. */
    fun cardPadding(c: NccLayoutClass): Dp = c.pick(compact = 16.dp, regular = 18.dp, wide = 20.dp)
}
