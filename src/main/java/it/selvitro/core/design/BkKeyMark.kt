package it.selvitro.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp

/**
 * The bk key: a round bow on the left (as tall as the mark) with a lighter core, and a shaft with
 * one tooth to the right. [glow] adds a soft halo of [color] at [glowAlpha]; [lightCore] is how
 * far the core is lightened toward white.
 */
@Composable
fun BkKeyMark(
    width: Dp,
    height: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    glow: Boolean = false,
    glowAlpha: Float = .18f,
    lightCore: Float = .5f,
) {
    Canvas(modifier.size(width, height)) {
        val r = size.height / 2
        val bow = Offset(r, r)
        if (glow) drawCircle(color.copy(alpha = glowAlpha), radius = r * 1.35f, center = bow)
        drawCircle(color, radius = r, center = bow)
        drawCircle(lerp(color, Color.White, lightCore), radius = r * 0.42f, center = bow)
        val shaft = size.height * 0.3f
        drawRoundRect(
            color, Offset(r * 1.6f, r - shaft / 2), Size(size.width - r * 1.6f, shaft), CornerRadius(shaft / 2),
        )
        drawRect(color, Offset(size.width - shaft * 2.2f, r), Size(shaft, r * 0.8f))
    }
}
