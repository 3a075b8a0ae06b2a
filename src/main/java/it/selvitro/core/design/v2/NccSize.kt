package it.selvitro.core.design.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Raw responsive sizes — values without a text style. They belong to the
 * *component* (button, pill, tile, row), not the type scale. Components stay
 * size-neutral and read [LocalNccLayout]; these are the numbers behind that
 * read. Rows + icon tiles grow together.
 */
object NccSize {
    /** Full-width primary button height. */
    fun button(c: NccLayoutClass): Dp = c.pick(52.dp, 52.dp, 56.dp)

    /** Chip/pill height. */
    fun pillHeight(c: NccLayoutClass): Dp = c.pick(26.dp, 28.dp, 30.dp)

    /** Square icon-tile edge inside a row (grows with the row). */
    fun iconTile(c: NccLayoutClass): Dp = c.pick(36.dp, 40.dp, 44.dp)

    /** Minimum row height. */
    fun rowMin(c: NccLayoutClass): Dp = c.pick(52.dp, 56.dp, 60.dp)

    /** Brand-key glyph size. */
    fun brandKey(c: NccLayoutClass): Dp = c.pick(30.dp, 34.dp, 40.dp)

    /** Square icon/close button edge. */
    fun squareButton(c: NccLayoutClass): Dp = c.pick(44.dp, 44.dp, 48.dp)
}
