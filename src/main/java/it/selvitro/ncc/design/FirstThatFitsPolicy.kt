package it.selvitro.ncc.design

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * [MultiContentMeasurePolicy] that places the **first** alternative whose ideal single-line width
 * fits the available width (the last alternative is the fallback).
 *
 * Intrinsic heights are reported for the alternative that would be chosen at the given width.
 */
internal object FirstThatFitsPolicy : MultiContentMeasurePolicy {

    /**
     * Index of the alternative that should be used within [options] at the given width/height:
     * the first whose ideal (unwrapped) width fits [maxWidth]; the last one if none do. Returns 0
     * for an empty list.
     */
    private fun chosen(
        options: List<List<IntrinsicMeasurable>>,
        maxWidth: Int,
        height: Int,
    ): Int =
        options.indices.firstOrNull { i ->
            i == options.lastIndex || idealWidth(options[i], height) <= maxWidth
        } ?: 0

    /** Sum of [maxIntrinsicWidth] for a variant: its ideal single-line width, side by side. */
    private fun idealWidth(option: List<IntrinsicMeasurable>, height: Int): Int =
        option.sumOf { it.maxIntrinsicWidth(height) }

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // With no alternatives there is nothing to measure, so the layout takes the smallest size
        // the constraints allow.
        if (measurables.isEmpty()) return layout(constraints.minWidth, constraints.minHeight) {}
        // An unbounded height is passed on as Int.MAX_VALUE so each alternative reports its width
        // as if it had unlimited height.
        val maxHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE

        // Without a width bound the first alternative is used.
        val index = if (constraints.hasBoundedWidth) {
            // The chosen index is always within range, because the last alternative matches even
            // when it does not fit.
            chosen(measurables, constraints.maxWidth, maxHeight)
        } else {
            0
        }
        // Measure every alternative with the incoming constraints unchanged; only the chosen one is placed.
        val placeables = measurables.map { slot -> slot.map { it.measure(constraints) } }
        // Alternatives that were measured but not chosen are never placed, so they take up no
        // space and are not drawn.
        val current = placeables[index]
        // The layout is as wide as the widest child of the chosen alternative; an empty
        // alternative gives 0, which is then raised to minWidth.
        val width =
            (current.maxOfOrNull { it.width } ?: 0).coerceIn(constraints.minWidth, constraints.maxWidth)
        val height =
            (current.maxOfOrNull { it.height } ?: 0).coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(width, height) {
            // Place them at the top-left, no alignment.
            for (placeable in current) {
                placeable.place(0, 0)
            }
        }
    }

    /**
     * The ideal width is the width of the first alternative on one line, which is the widest the
     * layout would ask for.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<List<IntrinsicMeasurable>>,
        height: Int,
    ): Int = measurables.firstOrNull()?.let { idealWidth(it, height) } ?: 0

    /**
     * The smallest usable width comes from the fallback alternative, since it is used when nothing
     * else fits.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<List<IntrinsicMeasurable>>,
        height: Int,
    ): Int =
        measurables.lastOrNull()?.maxOfOrNull { it.minIntrinsicWidth(height) } ?: 0

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<List<IntrinsicMeasurable>>,
        width: Int,
    ): Int {
        if (measurables.isEmpty()) return 0
        // Width is the only input when choosing, so height is treated as unlimited, just as in
        // measure without a height bound.
        val chosen = measurables[chosen(measurables, width, Int.MAX_VALUE)]
        return chosen.maxOfOrNull { it.minIntrinsicHeight(width) } ?: 0
    }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<List<IntrinsicMeasurable>>,
        width: Int,
    ): Int {
        if (measurables.isEmpty()) return 0
        val chosen = measurables[chosen(measurables, width, Int.MAX_VALUE)]
        return chosen.maxOfOrNull { it.maxIntrinsicHeight(width) } ?: 0
    }
}
