/*
 * Lays out a horizontal row of columns whose widths are fixed, wrap-content or weighted, with
 * optional thin vertical hairlines between them. nccColumnWidths is a pure width resolver.
 * NccColumnsRow's measure policy first measures the wrap columns. It passes their widths, plus the
 * pool left after spacing and hairlines, to nccColumnWidths. It then measures the remaining
 * columns at their resolved widths and places hairlines and columns left to right with one shared
 * cursor. Columns and hairlines come from two separate content slots, with one hairline box for
 * each column that asks for a hairline before it.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import kotlin.math.roundToInt

/**
 * Resolves the pixel width of every column: fixed and wrap columns keep their own size,
 * weighted columns share whatever is left of [available] in proportion to their weight.
 */
fun nccColumnWidths(
    widths: List<NccColumnWidth>,
    available: Int,
    fixedPx: (Dp) -> Int,
    wrapWidths: List<Int>,
): List<Int> {
    // wrapWidths is read by position, so it needs an entry for every index of widths; a Weight
    // column reserves nothing here.
    val reserved = widths.indices.sumOf { index ->
        when (val width = widths[index]) {
            is NccColumnWidth.Fixed -> fixedPx(width.width)
            NccColumnWidth.Wrap -> wrapWidths[index]
            is NccColumnWidth.Weight -> 0
        }
    }
    // With no weighted columns totalWeight is 0, and the division below is skipped.
    val totalWeight = widths.filterIsInstance<NccColumnWidth.Weight>().sumOf { it.weight.toDouble() }
    // Example: available 300, one Fixed column of 100px and weights 1 and 2 leave 200, shared as
    // 67 and 133. If fixed and wrap columns already exceed available, weighted columns get 0.
    val remaining = (available - reserved).coerceAtLeast(0)
    // Each share is rounded on its own, so shares need not sum exactly to remaining: three weights
    // of 1 over 100px give 33 each.
    return widths.indices.map { index ->
        when (val width = widths[index]) {
            is NccColumnWidth.Fixed -> fixedPx(width.width)
            NccColumnWidth.Wrap -> wrapWidths[index]
            is NccColumnWidth.Weight ->
                if (totalWeight > 0.0) (remaining * width.weight / totalWeight).roundToInt() else 0
        }
    }
}

/**
 * Column widths are resolved against the incoming width minus spacing and hairlines, and the row
 * is as tall as its tallest column within the constraints.
 */
@Composable
fun NccColumnsRow(
    columns: List<NccColumn>,
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    hairline: Color = BkColor.line,
    hairlineInset: Dp = 0.dp,
) {
    val hairlineCount = columns.count { it.hairlineBefore }
    // The policy is rebuilt when any of these keys changes; the hairline colour is only used in
    // the content, so it is not a key.
    val measurePolicy = remember(columns, hairlineCount, spacing, verticalAlignment, hairlineInset) {
        MultiContentMeasurePolicy { measurables, constraints ->
            val columnsMeasurables = measurables[0]
            val hairlinesMeasurables = measurables[1]
            // Every placed element after the first gets one spacing, so n columns and h hairlines
            // need n - 1 + h gaps: 3 columns, 1 hairline and 8px spacing reserve 24px.
            val gaps = (columns.size - 1 + hairlineCount).coerceAtLeast(0)
            val spacingPx = spacing.roundToPx()
            val hairlinePx = 0.5.dp.roundToPx().coerceAtLeast(1)
            // With unbounded width the pool falls back to minWidth, so weighted columns usually
            // resolve to 0.
            val availableForWidths = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
            val widthPool = (availableForWidths - gaps * spacingPx - hairlineCount * hairlinePx).coerceAtLeast(0)
            val looseColumns = constraints.copy(minWidth = 0, minHeight = 0)

            // 1) Measure wrap-content columns first to discover their natural width.
            val wrapPlaceables = mutableMapOf<Int, Placeable?>()
            // Wrap placeables are kept and reused in step 3, because a measurable may be measured
            // only once per pass.
            columns.indices.forEach { index ->
                wrapPlaceables[index] = if (columns[index].width == NccColumnWidth.Wrap) {
                    columnsMeasurables[index].measure(
                        if (constraints.hasBoundedWidth) looseColumns.copy(maxWidth = widthPool) else looseColumns,
                    )
                } else {
                    null
                }
            }

            // 2) Resolve every column width, rebalancing the weights into whatever is left.
            val placedWidths = nccColumnWidths(
                widths = columns.map { it.width },
                available = widthPool,
                fixedPx = { it.roundToPx() },
                wrapWidths = columns.indices.map { wrapPlaceables[it]?.width ?: 0 },
            )

            // 3) Measure content at the exact allocated width.
            val columnPlaceables = columns.indices.map { index ->
                wrapPlaceables[index] ?: columnsMeasurables[index].measure(
                    looseColumns.copy(minWidth = placedWidths[index], maxWidth = placedWidths[index]),
                )
            }
            // An empty row has height 0, raised to minHeight if the constraints demand it.
            val rowHeight = (columnPlaceables.maxOfOrNull { it.height } ?: 0)
                .coerceIn(constraints.minHeight, constraints.maxHeight)

            val insetPx = hairlineInset.roundToPx()
            // The inset is taken off top and bottom, and hairlines are placed insetPx down, which
            // centres them vertically.
            val hairlineHeight = (rowHeight - insetPx * 2).coerceAtLeast(0)
            val hairlinePlaceables = hairlinesMeasurables.map { measurable ->
                measurable.measure(Constraints.fixed(width = hairlinePx, height = hairlineHeight))
            }

            // With bounded width, reports the available width, not the sum of the columns actually placed.
            val contentWidth = if (constraints.hasBoundedWidth) {
                availableForWidths.coerceIn(constraints.minWidth, constraints.maxWidth)
            } else {
                (columns.indices.sumOf { maxOf(placedWidths[it], columnPlaceables[it].width) } +
                    gaps * spacingPx + hairlineCount * hairlinePx).coerceAtLeast(constraints.minWidth)
            }
            layout(contentWidth, rowHeight) {
                var cursor = 0
                var hairlineCursor = 0
                columns.indices.forEach { index ->
                    if (columns[index].hairlineBefore) {
                        // Spacing is added only once something has advanced the cursor, so the
                        // first element starts flush at 0.
                        if (cursor > 0) cursor += spacingPx
                        // hairlineCursor walks the hairline placeables in column order; their
                        // count equals hairlineCount, computed from the same flags.
                        hairlinePlaceables[hairlineCursor].place(cursor, insetPx)
                        cursor += hairlinePx
                        hairlineCursor++
                    }
                    if (cursor > 0) cursor += spacingPx
                    val placeable = columnPlaceables[index]
                    placeable.place(cursor, verticalAlignment.align(placeable.height, rowHeight))
                    // Advancing by the larger of slot and measured width keeps the next element
                    // from overlapping a column that reported more than its slot.
                    cursor += maxOf(placedWidths[index], placeable.width)
                }
            }
        }
    }

    Layout(
        contents = listOf<@Composable () -> Unit>(
            { columns.forEach { column -> Box { column.content() } } },
            { repeat(hairlineCount) { Box(modifier = Modifier.background(hairline)) } },
        ),
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
