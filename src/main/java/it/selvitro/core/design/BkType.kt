/*
 * Builds text styles whose letter spacing scales with the given size, so tracking stays
 * proportional.
 */
package it.selvitro.core.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object BkType {
    /**
     * Spacing is -2% of the size, so 20.sp gives -0.4.sp, slightly tighter.
     */
    fun titleStyle(size: TextUnit) = TextStyle(
        fontSize = size, fontWeight = FontWeight.Black, letterSpacing = (size.value * -0.02f).sp
    )

    /**
     * With the default 10.5.sp, spacing is 10.5 × 0.14 = 1.47.sp.
     */
    fun labelStyle(size: TextUnit = 10.5.sp) = TextStyle(
        fontSize = size, fontWeight = FontWeight.Bold, letterSpacing = (size.value * 0.14f).sp
    )

    // "tnum" selects tabular (fixed-width) figures
    fun numberStyle(size: TextUnit, weight: FontWeight = FontWeight.Bold) = TextStyle(
        fontSize = size, fontWeight = weight, fontFeatureSettings = "tnum"
    )
}
