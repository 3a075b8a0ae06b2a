/*
 * Selects how a date field is drawn: a plain Box, or Inline with an icon that is tinted azure by
 * default.
 */
package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.core.design.BkColor

sealed interface NccDateFieldStyle {
    data object Box : NccDateFieldStyle

    data class Inline(
        val icon: ImageVector,
        val tint: Color = BkColor.azure,
    ) : NccDateFieldStyle
}
