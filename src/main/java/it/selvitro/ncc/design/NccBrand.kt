/*
 * Draws the brand lockup: a key mark beside or above two wordmark lines. The `NccBrand` object
 * holds the layout choice and a `Hero` preset, which forwards to the top-level `NccBrand`
 * composable. That composable pins font scale to 1 and picks a `Row` or a `Column` from the
 * layout. It fills in a text size from the key width when none is given and passes it to
 * `BrandLabels`, which stacks the two styled text lines.
 */
package it.selvitro.ncc.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import it.selvitro.core.design.BkColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkKeyMark

/** The NCC wordmark variants. */
object NccBrand {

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
        // Compared with the top-level defaults, only the key colour (azure instead of ink) and the
        // glow (on instead of off) differ; glow alpha and light core repeat the defaults, and
        // accent tracking and scale keep theirs.
        NccBrand(
            modifier = modifier, layout = layout, keyWidth = keyWidth, wordmarkSize = wordmarkSize,
            keyColor = keyColor, glow = glow, glowAlpha = .18f, lightCore = .5f,
            accentWeight = accentWeight,
        )
    }
}

/**
 * NccBrand — the bk key mark + BLUE KEYS / NCC lockup.
 *
 *   - [NccBrand] renders either the vertical (stacked) lockup or the
 *     horizontal lockup. Font scaling is disabled inside the lockup.
 */
@Composable
fun NccBrand(
    modifier: Modifier = Modifier,
    layout: NccBrand.Layout = NccBrand.Layout.Stacked,
    keyWidth: Dp = 30.dp,
    wordmarkSize: Float? = null,
    keyColor: Color = BkColor.ink,
    glow: Boolean = false,
    glowAlpha: Float = .18f,
    lightCore: Float = .5f,
    accentTracking: Float = 0.30f,
    accentScale: Float = 0.79f,
    accentWeight: FontWeight = FontWeight.Bold,
) {
    // Replaces the semantics of every child with one description, so accessibility services read
    // the lockup as a single node rather than as the separate texts.
    val brandSemantics = Modifier.clearAndSetSemantics { contentDescription = "SelviTro NCC" }
    val density = LocalDensity.current
    // Keeps the current pixel density but sets font scale to 1, so sp-based sizes inside resolve
    // as if the user font setting were default and the wordmark keeps its proportions to the key.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = density.density,
            fontScale = 1f,
        ),
    ) {
        when (layout) {
            NccBrand.Layout.Horizontal -> {
                Row(
                    modifier = modifier.then(brandSemantics),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The key height is always 0.45 of its width, e.g. 30dp wide gives 13.5dp
                    // high.
                    BkKeyMark(
                        width = keyWidth,
                        height = keyWidth * 0.45f,
                        color = keyColor,
                        glow = glow,
                        glowAlpha = glowAlpha,
                        lightCore = lightCore,
                    )
                    // Without an explicit size the text is a third of the key width but never
                    // below 12, e.g. a 30dp key gives 10, raised to 12.
                    BrandLabels(
                        size = wordmarkSize ?: (keyWidth.value / 3f).coerceAtLeast(12f),
                        alignment = Alignment.Start,
                        accentTracking = accentTracking,
                        accentScale = accentScale,
                        accentWeight = accentWeight,
                    )
                }
            }

            NccBrand.Layout.Stacked -> {
                // Gap is 14% of the key width from 60dp up, e.g. 100dp gives 14dp; smaller keys
                // get a fixed 3dp.
                Column(
                    modifier = modifier.then(brandSemantics),
                    verticalArrangement = Arrangement.spacedBy(
                        if (keyWidth >= 60.dp) (keyWidth.value * 0.14f).dp else 3.dp,
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BkKeyMark(
                        width = keyWidth,
                        height = keyWidth * 0.45f,
                        color = keyColor,
                        glow = glow,
                        glowAlpha = glowAlpha,
                        lightCore = lightCore,
                    )
                    // Here a third of the key width is capped at 12 instead, e.g. a 30dp key gives
                    // 10 and a 60dp key gives 20, lowered to 12.
                    BrandLabels(
                        size = wordmarkSize ?: (keyWidth.value / 3f).coerceAtMost(12f),
                        alignment = Alignment.CenterHorizontally,
                        accentTracking = accentTracking,
                        accentScale = accentScale,
                        accentWeight = accentWeight,
                    )
                }
            }
        }
    }
}

@Composable
private fun BrandLabels(
    size: Float,
    alignment: Alignment.Horizontal,
    accentTracking: Float,
    accentScale: Float,
    accentWeight: FontWeight,
) {
    // Line gap scales with the text from size 24 up, e.g. size 30 gives 3dp; below that it is 1dp.
    Column(
        verticalArrangement = Arrangement.spacedBy(
            if (size >= 24f) (size * 0.10f).dp else 1.dp,
        ),
        horizontalAlignment = alignment,
    ) {
        // Tracking is 12% of the size, e.g. 1.44 at size 12; wrapping is off so the line stays
        // whole.
        NccText(
            text = "BLUE KEYS",
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = size,
                weight = FontWeight.ExtraBold,
                color = BkColor.ink,
                tracking = size * 0.12f,
            ),
        )
        // Size and tracking both derive from the base size, e.g. at size 12 with the defaults the
        // text is 9.48 with tracking 3.6.
        NccText(
            text = "NCC",
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = size * accentScale,
                weight = accentWeight,
                color = BkColor.azure,
                tracking = size * accentTracking,
            ),
        )
    }
}
