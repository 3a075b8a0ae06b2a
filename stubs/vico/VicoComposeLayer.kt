// Stand-in for Vico charts (com.patrykandpatrick.vico.compose.cartesian.layer), which no registry
// here serves.
package com.patrykandpatrick.vico.compose.cartesian.layer

import androidx.compose.runtime.Composable
import com.patrykandpatrick.vico.core.cartesian.layer.ColumnCartesianLayer

@Composable
fun rememberColumnCartesianLayer(columnProvider: ColumnCartesianLayer.ColumnProvider) = ColumnCartesianLayer(columnProvider)
