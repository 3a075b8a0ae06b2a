/*
 * Maps each of four solid tones to a background color from BkColor.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

enum class BkSolidTone {
    Ok, Amber, Info, Danger;
    val background: Color
        get() = when (this) {
            Ok    -> BkColor.Ok
            Amber -> BkColor.Amber
            // Info has no same-named color and takes Azure.
            Info  -> BkColor.Azure
            Danger -> BkColor.Danger
        }
}
