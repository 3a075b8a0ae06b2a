// Stand-in for Vico charts (com.patrykandpatrick.vico.compose.common.component), which no registry
// here serves.
package com.patrykandpatrick.vico.compose.common.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.patrykandpatrick.vico.compose.common.Fill
import com.patrykandpatrick.vico.core.common.component.LineComponent
import com.patrykandpatrick.vico.core.common.shape.Shape

/**
 * Makes a new LineComponent on each recomposition, unlike Vico, which remembers it.
 */
@Composable
fun rememberLineComponent(fill: Fill, thickness: Dp, shape: Shape = Shape.Rectangle) = LineComponent(fill, thickness, shape)
