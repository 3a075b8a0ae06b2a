package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color

import it.selvitro.core.design.BkColor

/** Surface tint of an [NccCard]. */
enum class NccCardTint {
    Plain, Amber, Azure, Green, Danger;

    /**
     * The matching `BkColor` for tinted cards; null for [Plain].
     */
    fun getColor(): Color? = when (this) {
        // Plain returns null rather than a colour, so callers must handle the untinted case
        // themselves.
        Plain -> null
        Amber -> BkColor.amber
        Azure -> BkColor.azure
        Green -> BkColor.ok
        Danger -> BkColor.danger
    }
}
