// Stand-in for Vico charts (com.patrykandpatrick.vico.compose.cartesian.axis), which no registry here
// serves: axes are taken and not drawn.
package com.patrykandpatrick.vico.compose.cartesian.axis

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter
import com.patrykandpatrick.vico.core.common.component.LineComponent
import com.patrykandpatrick.vico.core.common.component.TextComponent

@Composable
fun rememberAxisLabelComponent(color: Color, textSize: TextUnit) = TextComponent(color.toArgb(), textSize.value)

/**
 * This and rememberStart ignore every argument and return empty axes, so no labels, ticks or
 * guidelines appear, unlike Vico's.
 */
@Composable
fun HorizontalAxis.Companion.rememberBottom(
    line: LineComponent? = null,
    label: TextComponent? = null,
    valueFormatter: CartesianValueFormatter = CartesianValueFormatter { _, d, _ -> d.toString() },
    tick: LineComponent? = null,
    guideline: LineComponent? = null,
    itemPlacer: HorizontalAxis.ItemPlacer = HorizontalAxis.ItemPlacer.aligned(),
) = HorizontalAxis()

@Composable
fun VerticalAxis.Companion.rememberStart(
    line: LineComponent? = null,
    guideline: LineComponent? = null,
    label: TextComponent? = null,
    tick: LineComponent? = null,
    itemPlacer: VerticalAxis.ItemPlacer = VerticalAxis.ItemPlacer.count({ null }),
) = VerticalAxis()
