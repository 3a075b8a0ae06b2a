package it.selvitro.core.design.v2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The leading visual of a row: a [Tile], an [Avatar] or a [BareIcon].
 */
sealed interface NccLeading {
    /** Square accent tile with an icon. */
    data class Tile internal constructor(
        val icon: ImageVector,
        val color: Color,
    ) : NccLeading

    /** Person rows: an avatar for the given name. */
    data class Avatar(val name: String) : NccLeading

    /** A small tinted icon without a framed tile. */
    data class BareIcon internal constructor(
        val icon: ImageVector,
        val color: Color,
    ) : NccLeading
}
