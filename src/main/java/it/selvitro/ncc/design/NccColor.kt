package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color

import it.selvitro.core.design.BkColor

/** Fonte di verita NCC. Extra colour values, some derived from the BkColor palette. */
object NccColor {
  /**
   * These are opaque ARGB values, and the navy shades step from darkest to lighter elevated
   * surfaces.
   */
  val navy = Color(0xFF0A1120)
  val navyElevated = Color(0xFF111C32)
  val navyMuted = Color(0xFF172847)
  val pageSurface = Color(0xFFF3F6FB)
  val border = Color(0xFFD8E0EC)
  val borderStrong = Color(0xFFC3CFE0)
  val ink = Color(0xFF15233A)
  val inkMuted = Color(0xFF566882)

    /** Label ink: a darkened ok. */
    val okInk: Color = BkColor.ok.nccDarkened(.30f)

  /** Testo scuro per le chip amber. */
  val amberText = Color(0xFF8A4A00)

  // Names the screens read.
  @get:JvmName("AmberTextAlias") val AmberText get() = amberText
  @get:JvmName("OkInkAlias") val OkInk get() = okInk
  @get:JvmName("InkAlias") val Ink get() = ink
  val InkMute get() = inkMuted
  val PriceCardInk get() = ink
  val Vert get() = BkColor.ok
  val Danger get() = BkColor.danger
}
