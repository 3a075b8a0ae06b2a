/*
 * Maps each card tint to an optional base colour, with faded fill and border variants.
 */
package it.selvitro.core.design.v2

import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor

enum class NccCardTint(val color: Color?) {
    Plain(null),
    Amber(BkColor.amber),
    Azure(BkColor.azure),
    Green(BkColor.ok),
    Danger(BkColor.danger);

    /**
     * Plain gives null here and for border, meaning no tint.
     */
    val background: Color?
        get() = color?.copy(alpha = 0.08f)

    val border: Color?
        get() = color?.copy(alpha = 0.35f)
}
