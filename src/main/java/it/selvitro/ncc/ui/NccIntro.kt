package it.selvitro.ncc.ui

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tunables for the intro's coastline emblem and splash sizing, kept in one place.
 */
object NccIntro {
    /** The coastline drawing's width/height ratio. */
    const val COASTLINE_ASPECT = 1.7699115f

    /** How long the intro holds, in milliseconds. */
    const val HOLD_MS = 900L

    /**
     * Recolours the coastline to a flat tint (154, 173, 199); the alpha comes from the source
     * colour's weighted luminance, so darker pixels stay more opaque.
     */
    val coastlineFilter: ColorFilter = ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
        0f, 0f, 0f, 0f, 154f,
        0f, 0f, 0f, 0f, 173f,
        0f, 0f, 0f, 0f, 199f,
        -0.68031996f, -2.28864f, -0.23104f, 0f, 812.94f,
    )))

    /** Key width: 18% of min(width, height × 1.4), clamped into [120, 320] dp. */
    fun keyWidth(width: Dp, height: Dp): Dp {
        // Height is scaled by 1.4 first, so tall screens size by width: for 400×800 dp, nearest is
        // min(400, 1120) = 400 dp.
        val nearest = minOf(width, height * 1.4f)
        // For 400 dp, 18% is 72 dp, raised to the 120 dp floor; for 1400 dp it gives 252 dp; the
        // result never exceeds 320 dp.
        return minOf(maxOf(120.dp, nearest * 0.18f), 320.dp)
    }

    /** Coastline width: `max(w, h·0.53)`, then capped at 0.75·h × [COASTLINE_ASPECT]. */
    fun coastlineWidth(width: Dp, height: Dp): Dp =
        minOf(maxOf(width, height * 0.53f), height * 0.75f * COASTLINE_ASPECT)
}
