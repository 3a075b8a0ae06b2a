package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.design.nccLayout

/**
 * Layout della dashboard per schermi larghi: incassi, metriche e fonti in
 * prima riga, autisti e recensioni in seconda riga.
 */
@Composable
private fun WideContent(
    data: StatsData,
    period: StatsPeriod,
    modifier: Modifier,
    onOpenDriver: (String, String) -> Unit,
    onOpenReviews: () -> Unit,
) {
    val lc = nccLayout()
    val gap = lc.pick(16.dp, 18.dp, 20.dp)
    // A null byDriver counts as empty, so the later checks need no null handling.
    val byDriver = data.byDriver ?: emptyList()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 1: income hero (50%) + metric tiles (50%).
        // Right column inner split: metric tiles on top,
        // PerFonte bar chart stretches to fill rest of height.
        Row(
            // IntrinsicSize.Min sizes the row to its cards' natural
            // min height; fillMaxHeight inside each card then makes
            // the right column (and PerFonte card) stretch to match
            // the IncassatoCard height.
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            IncassatoCard(
                data = data,
                period = period,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                Row(
                    // Metric tiles keep their intrinsic height.
                    horizontalArrangement = Arrangement.spacedBy(lc.pick(10.dp, 12.dp, 14.dp)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // true is passed positionally, and weight(1f) lets the tiles fill the row's
                    // width.
                    MetricTiles(data, true, modifier = Modifier.weight(1f))
                }
                // weight(1f) here gives PerFonteCard whatever height is left under the tiles, and
                // that height comes from the IncassatoCard via the IntrinsicSize.Min row.
                PerFonteCard(
                    source = data.bySource,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Row 2: per autista + stato recensioni
        if (byDriver.isNotEmpty() || data.reviews != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // Both Boxes are laid out whenever the row shows, so an empty side leaves a blank
                // half rather than letting the other card widen.
                Box(modifier = Modifier.weight(1f)) {
                    if (byDriver.isNotEmpty()) {
                        PerAutistaCard(byDriver, onOpenDriver)
                    }
                }
                // The right Box is always present, even when reviews are null, so the drivers card
                // keeps half the width instead of stretching across the whole row.
                Box(modifier = Modifier.weight(1f)) {
                    data.reviews?.let { ReviewsCard(it, onOpenReviews) }
                }
            }
        }
    }
}
