/*
 * Closed set of data cases, so a `when` over NccLeading can cover every case without an else
 * branch.
 */
package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** Leading element variants. */
sealed interface NccLeading {
    data class Tile(
        val icon: ImageVector,
        val color: Color,
        val glyph: Float = 0.46f,
    ) : NccLeading

    /**
     * A null size means no size was given.
     */
    data class Circle(
        val icon: ImageVector,
        val color: Color,
        val size: Dp? = null,
    ) : NccLeading

    data class BareIcon(
        val icon: ImageVector,
        val color: Color,
    ) : NccLeading

    data object None : NccLeading

    data class Avatar(
        val name: String,
    ) : NccLeading

    /**
     * url may be null, while fallbackIcon must always be supplied.
     */
    data class Photo(
        val url: String?,
        val fallbackIcon: ImageVector,
    ) : NccLeading
}
