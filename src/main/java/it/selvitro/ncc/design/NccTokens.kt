package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color

/** Scurisce il colore moltiplicando RGB per (1 - amount), alpha invariato. */
fun Color.nccDarkened(amount: Float): Color =
  Color(red * (1f - amount), green * (1f - amount), blue * (1f - amount), alpha)
