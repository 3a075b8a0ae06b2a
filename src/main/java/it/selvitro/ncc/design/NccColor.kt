package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color

import it.selvitro.core.design.BkColor

/** Extra colour values derived from the BkColor palette. */
object NccColor {
    /** Label ink: a darkened ok. */
    val okInk: Color = nccDarkened(BkColor.ok, .30f)

    /** Amber text: a darkened amber. */
    val amberText: Color = nccDarkened(BkColor.amber, .35f)
}
