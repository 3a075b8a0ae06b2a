package it.selvitro.core.design.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Larghezze massime, spaziature e gutter per classe di layout.
 * Le funzioni prendono `NccLayoutClass` esplicito.
 */
object NccLayout {

    /**
     * Larghezza massima del contenuto per tipo di pagina.
     */
    fun maxWidth(w: NccPageWidth, c: NccLayoutClass): Dp = when (w) {
        // Page is unbounded for the first two classes; Reading and Form are unbounded only for the
        // first.
        NccPageWidth.Page -> c.pick(Dp.Infinity, Dp.Infinity, 1240.dp, 1440.dp)
        NccPageWidth.Reading -> c.pick(Dp.Infinity, 760.dp, 880.dp, 960.dp)
        NccPageWidth.Form -> c.pick(Dp.Infinity, 520.dp, 560.dp, 600.dp)
        // Full ignores the layout class.
        NccPageWidth.Full -> Dp.Infinity
    }

    fun sectionSpacing(c: NccLayoutClass): Dp = c.pick(24.dp, 28.dp, 32.dp)

    fun cardPadding(c: NccLayoutClass): Dp = c.pick(16.dp, 18.dp, 20.dp)

    /**
     * Gutter orizzontale per lato.
     */
    fun gutter(c: NccLayoutClass): Dp = c.pick(20.dp, 28.dp, 40.dp, 56.dp)
}
