/*
 * Wraps screen content in a Material 3 light color scheme built from BkColor, then measures the
 * space the theme is given and provides the matching NccLayoutClass through LocalNccLayout. The
 * theme sits outside the measuring box, so content sees both the colors and the width bucket.
 */
@file:JvmName("NccThemeKt")

package it.selvitro.core.design.v2

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor

/**
 * Material theme wrapper for NCC screens.
 *
 * It supplies the color scheme straight from [BkColor], so no ad-hoc color
 * is introduced. It also establishes the [BoxWithConstraints] root that
 * provides [LocalNccLayout] ([NccLayoutClass.of]).
 */
@Composable
fun NccTheme(content: @Composable () -> Unit) {
    // Container roles all map to card except surfaceContainerLow, which uses screen. The scrim is
    // ink at 32% alpha, and white text goes on the saturated roles.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = BkColor.azure,
            onPrimary = Color.White,
            primaryContainer = BkColor.glow,
            onPrimaryContainer = BkColor.ink,
            secondary = BkColor.ink,
            onSecondary = Color.White,
            secondaryContainer = BkColor.card2,
            onSecondaryContainer = BkColor.ink,
            tertiary = BkColor.azure2,
            onTertiary = Color.White,
            background = BkColor.screen,
            onBackground = BkColor.ink,
            surface = BkColor.card,
            onSurface = BkColor.ink,
            surfaceVariant = BkColor.card2,
            onSurfaceVariant = BkColor.muted,
            surfaceTint = BkColor.azure,
            outline = BkColor.line2,
            outlineVariant = BkColor.line,
            error = BkColor.danger,
            onError = Color.White,
            errorContainer = BkColor.dangerBg,
            onErrorContainer = BkColor.danger,
            inverseSurface = BkColor.ink,
            inverseOnSurface = Color.White,
            inversePrimary = BkColor.glow,
            scrim = BkColor.ink.copy(alpha = 0.32f),
            surfaceBright = BkColor.card,
            surfaceDim = BkColor.screen2,
            surfaceContainer = BkColor.card,
            surfaceContainerHigh = BkColor.card,
            surfaceContainerHighest = BkColor.card,
            surfaceContainerLow = BkColor.screen,
            surfaceContainerLowest = BkColor.card,
        ),
    ) {
        // Real root size → window-width breakpoint, as a provided local.
        BoxWithConstraints {
            // maxWidth is in dp; .value.toInt() truncates, so 1099.6 dp becomes 1099, which is
            // Regular. An unbounded width is Infinity, which toInt turns into Int.MAX_VALUE,
            // giving ExtraWide. Since LocalNccLayout is a static local, a change of bucket
            // recomposes all of content.
            CompositionLocalProvider(
                LocalNccLayout provides NccLayoutClass.of(maxWidth.value.toInt()),
            ) { content() }
        }
    }
}
