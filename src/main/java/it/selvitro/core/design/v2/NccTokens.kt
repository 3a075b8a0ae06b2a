package it.selvitro.core.design.v2

import androidx.compose.ui.graphics.Color

// ─── Helper: scurisce un colore di una quota ───────────
fun Color.darkened(amount: Float): Color {
    // amount 0.2 leaves each channel at 80%; alpha is untouched.
    val factor = 1f - amount
    return Color(red * factor, green * factor, blue * factor, alpha)
}
