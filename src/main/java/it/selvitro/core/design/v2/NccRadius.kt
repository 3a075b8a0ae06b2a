package it.selvitro.core.design.v2

import androidx.compose.ui.unit.dp

/** Corner radii. */
object NccRadius {
    val card = 16.dp
    val tile = 12.dp

    /** Fully rounded pills & chips. */
    val chip = 18.dp
}
