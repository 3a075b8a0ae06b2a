/*
 * Places a fixed-width rail to the left of a card that takes the remaining width. The card is
 * measured first, so its height, floored at a minimum, sets both the layout height and the rail's
 * exact size.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private object ServicesNextRideHeroPolicy : MultiContentMeasurePolicy {

    private val railWidth = 138.dp
    private val railSpacing = 12.dp
    private val minHeroHeight = 132.dp

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Only the first measurable of each slot is measured.
        val railMeasurables = measurables[0]
        val cardMeasurables = measurables[1]

        val railWidthPx = railWidth.roundToPx()
        val spacingPx = railSpacing.roundToPx()
        // At density 1 and a maxWidth of 400, the card gets 400 - 138 - 12 = 250px; a negative
        // result clamps to zero.
        val cardWidth = (constraints.maxWidth - railWidthPx - spacingPx).coerceAtLeast(0)

        val cardPlaceable = cardMeasurables.first().measure(
            Constraints(maxWidth = cardWidth),
        )
        // A 90px card gives a 132px hero, which places the card 21px down.
        val heroHeight = maxOf(minHeroHeight.roundToPx(), cardPlaceable.height)
        val railPlaceable = railMeasurables.first().measure(
            Constraints.fixed(width = railWidthPx, height = heroHeight),
        )

        return layout(constraints.maxWidth, heroHeight) {
            railPlaceable.place(0, 0)
            // The card sits right of the rail, vertically centred.
            cardPlaceable.place(
                x = railWidthPx + spacingPx,
                y = (heroHeight - cardPlaceable.height) / 2,
            )
        }
    }
}
