package it.selvitro.ncc.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import it.selvitro.core.design.BkColor

/** The NCC wordmark variants. */
object NccBrand {

    /**
     * Stacked is the default layout in Hero.
     */
    enum class Layout { Stacked, Horizontal }

    /**
     * The hero wordmark: a coloured key with the wordmark, optionally glowing in [keyColor].
     * [layout] switches between the stacked and the horizontal lockup.
     */
    @Composable
    fun Hero(
        keyWidth: Dp,
        wordmarkSize: Float,
        modifier: Modifier = Modifier,
        layout: Layout = Layout.Stacked,
        keyColor: Color = BkColor.azure,
        glow: Boolean = true,
        accentWeight: FontWeight = FontWeight.Bold,
    ) {
        // The glow alpha and core lightness are fixed at .18 and .5 for the hero lockup, so
        // callers can switch the glow on or off but cannot tune its strength.
        NccBrand(
            modifier = modifier, layout = layout, keyWidth = keyWidth, wordmarkSize = wordmarkSize,
            keyColor = keyColor, glow = glow, glowAlpha = .18f, lightCore = .5f,
            accentWeight = accentWeight,
        )
    }
}
