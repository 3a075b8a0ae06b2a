package it.selvitro.core.design.v2

import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor

/**
 * Colori derivati dai token di base.
 */
object NccColor {
    /**
     * `ok` scurito del 30%.
     */
    val okInk: Color = BkColor.ok.darkened(0.30f)

    /**
     * `amber` scurito del 35%.
     */
    val amberText: Color = BkColor.amber.darkened(0.35f)
}
