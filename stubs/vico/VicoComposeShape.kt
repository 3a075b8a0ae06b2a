// Stand-in for Vico charts (com.patrykandpatrick.vico.compose.common.shape), which no registry here
// serves: corners are taken and not drawn.
package com.patrykandpatrick.vico.compose.common.shape

import androidx.compose.ui.unit.Dp
import com.patrykandpatrick.vico.core.common.shape.CorneredShape

fun CorneredShape.Companion.rounded(topLeft: Dp, topRight: Dp, bottomRight: Dp, bottomLeft: Dp) = CorneredShape()
