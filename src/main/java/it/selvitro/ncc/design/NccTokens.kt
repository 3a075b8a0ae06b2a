package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color

/** Fonte di verita NCC. */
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

  /** Testo scuro per le chip amber. */
  val amberText = Color(0xFF8A4A00)
}

/** Scurisce il colore moltiplicando RGB per (1 - amount), alpha invariato. */
fun Color.nccDarkened(amount: Float): Color =
  Color(red * (1f - amount), green * (1f - amount), blue * (1f - amount), alpha)
