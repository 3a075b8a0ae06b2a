// Stand-in for Vico charts (com.patrykandpatrick.vico.compose.cartesian), which no registry here
// serves: a chart is a renderer, so the host draws the first column series as plain bars, no axes.
package com.patrykandpatrick.vico.compose.cartesian

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.layer.ColumnCartesianLayer

class CartesianChart(val layers: List<ColumnCartesianLayer>)

class VicoScrollState(val scrollEnabled: Boolean)

@Composable
fun rememberCartesianChart(
    vararg layers: ColumnCartesianLayer,
    startAxis: VerticalAxis? = null,
    bottomAxis: HorizontalAxis? = null,
) = CartesianChart(layers.toList())

@Composable
fun rememberVicoScrollState(scrollEnabled: Boolean = true) = VicoScrollState(scrollEnabled)

@Composable
fun CartesianChartHost(
    chart: CartesianChart,
    modelProducer: CartesianChartModelProducer,
    modifier: Modifier = Modifier,
    scrollState: VicoScrollState = rememberVicoScrollState(),
) {
    /**
     * Draws only the first series with the first column's fill and thickness, ignoring axes, shape
     * and scrollState; Vico draws every series and its axes.
     */
    val values = modelProducer.series.value.firstOrNull().orEmpty().map { it.toFloat() }
    val column = chart.layers.firstOrNull()?.columnProvider?.columns?.firstOrNull() ?: return
    Canvas(modifier) {
        val max = values.maxOrNull()?.takeIf { it > 0f } ?: return@Canvas
        val slot = size.width / values.size
        val w = minOf(column.thickness.toPx(), slot * 0.8f)
        values.forEachIndexed { i, v ->
            val h = v / max * size.height
            drawRect(column.fill.brush, Offset(i * slot + (slot - w) / 2, size.height - h), Size(w, h))
        }
    }
}
