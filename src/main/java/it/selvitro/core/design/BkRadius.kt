/*
 * Corner radii per component kind; chip's 99.dp exceeds half the height of any chip under 198dp,
 * so its ends round fully.
 */
package it.selvitro.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Border radii. */
object BkRadius {
    val card: Dp = 22.dp
    val hcard: Dp = 26.dp
    val button: Dp = 17.dp
    val buttonSmall: Dp = 14.dp
    val field: Dp = 15.dp
    val seg: Dp = 14.dp
    val tile: Dp = 16.dp
    val chip: Dp = 99.dp
}
