package it.selvitro.ncc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.cartesian.rememberVicoScrollState
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberAxisLabelComponent
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberBottom
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStart
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberColumnCartesianLayer
import com.patrykandpatrick.vico.compose.common.fill
import com.patrykandpatrick.vico.compose.common.component.rememberLineComponent
import com.patrykandpatrick.vico.compose.common.shape.rounded
import com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter
import com.patrykandpatrick.vico.core.cartesian.data.columnSeries
import com.patrykandpatrick.vico.core.cartesian.layer.ColumnCartesianLayer
import com.patrykandpatrick.vico.core.common.component.TextComponent
import com.patrykandpatrick.vico.core.common.shader.ShaderProvider
import com.patrykandpatrick.vico.core.common.shape.CorneredShape
import com.patrykandpatrick.vico.core.common.shape.DashedShape
import com.patrykandpatrick.vico.core.common.shape.Shape
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.NccMetricTile

@Composable
private fun IncassatoChart(data: DashboardChartData, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    // Remembered so the same producer survives recomposition and keeps its model between updates.
    val producer = remember { CartesianChartModelProducer() }
    // Keyed on the amounts list, so the transaction reruns only when the amounts change, not on
    // every recomposition.
    LaunchedEffect(data.amounts) {
        // An empty list skips the transaction, so the producer keeps the last non-empty series
        // instead of being cleared.
        if (data.amounts.isEmpty()) return@LaunchedEffect
        producer.runTransaction {
            columnSeries {
                series(data.amounts)
            }
        }
    }
    val column = rememberLineComponent(
        fill = fill(
            ShaderProvider.verticalGradient(
                intArrayOf(BkColor.azure.toArgb(), BkColor.azure2.toArgb()),
            )
        ),
        thickness = nlc.pick(14.dp, 36.dp, 44.dp),
        shape = CorneredShape.rounded(topLeft = 6.dp, topRight = 6.dp, bottomRight = 0.dp, bottomLeft = 0.dp),
    )
    val labels = data.labels
    // The value axis is drawn only on regular or wider layouts; on compact layouts it is null and
    // the chart has no start axis.
    val startAxis = if (nlc.isRegularOrWider) VerticalAxis.rememberStart(
        line = null,
        guideline = rememberLineComponent(
            fill = fill(BkColor.line2),
            thickness = 0.5.dp,
            shape = DashedShape(shape = Shape.Rectangle, dashLengthDp = 3f, gapLengthDp = 3f),
        ),
        label = rememberAxisLabelComponent(
            color = BkColor.faint,
            textSize = NccFont.size(NccFont.Style.Caption, nlc).sp,
        ),
        tick = null,
        itemPlacer = remember { VerticalAxis.ItemPlacer.count({ 4 }) },
    ) else null
    val chart = rememberCartesianChart(
        rememberColumnCartesianLayer(
            ColumnCartesianLayer.ColumnProvider.series(column),
        ),
        startAxis = startAxis,
        bottomAxis = HorizontalAxis.rememberBottom(
            line = null,
            label = remember(nlc) {
                TextComponent(
                    color = BkColor.muted.toArgb(),
                    textSizeSp = nlc.pick(11f, 12f, 13f),
                    truncateAt = null,
                )
            },
            valueFormatter = remember(labels) {
                // The x value arrives as a Double; it is truncated to an index, and any position
                // outside the label list gets an empty label.
                CartesianValueFormatter { _, d, _ ->
                    val idx = d.toInt()
                    if (idx in labels.indices) labels[idx] else ""
                }
            },
            tick = null,
            guideline = null,
            // With few bars every label is shown.
            itemPlacer = if (labels.size <= 7) {
                // A spacing of 1 places a label under every bar; with more than seven bars the
                // default placer is used.
                HorizontalAxis.ItemPlacer.aligned(spacing = { 1 })
            } else {
                HorizontalAxis.ItemPlacer.aligned()
            },
        ),
    )
    CartesianChartHost(
        chart = chart,
        modelProducer = producer,
        scrollState = rememberVicoScrollState(scrollEnabled = false),
        modifier = modifier,
    )
}

/**
 * When boxed is true, the value colour flag is set on all three tiles.
 */
@Composable
private fun MetricTiles(data: StatsData, boxed: Boolean, modifier: Modifier = Modifier) {
    NccMetricTile(
        icon = Icons.Filled.DirectionsCar,
        label = "Corse",
        value = data.ridesCount.toString(),
        modifier = modifier,
        valueColor = boxed,
    )
    NccMetricTile(
        icon = NccIcons.eurosign,
        label = "Media",
        value = currency(data.avgRide),
        modifier = modifier,
        valueColor = boxed,
    )
    NccMetricTile(
        icon = NccIcons.clock,
        label = "Sospesi",
        value = currency(data.pendingBalance),
        modifier = modifier,
        background = BkColor.amber,
        foreground = NccColor.amberText,
        valueColor = boxed,
    )
}
