package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.data.TourDeparture
import it.selvitro.ncc.design.NccAccordionCard
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

/*
 * Draws one tour as an accordion card: the header holds the thumbnail, title,
 * meta line and priced pill; the body lists the departure rows.
 */
@Composable
private fun TourCard(
    entry: TourCatalogEntry,
    isOpen: Boolean,
    onToggle: () -> Unit,
    onSelectDeparture: ((TourDeparture) -> Unit)?,
) {
    val nlc = nccLayout()
    val compactSummary = nlc == NccLayoutClass.Compact
    // Computed once and passed to whichever pill placement the layout class selects.
    val pricedCount = tourPricedCount(entry)

    NccAccordionCard(
        expanded = isOpen,
        onToggle = onToggle,
        testTag = "tours-card-toggle",
        header = {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TourThumbnail(entry)
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    NccText(
                        entry.title,
                        maxLines = 2,
                        style = nccFont(NccFont.Style.RowTitle, BkColor.ink),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val metaStyle = nccFont(NccFont.Style.Meta, BkColor.muted)
                        // The duration label is shown only when durationHours is non-null.
                        entry.durationHours?.let { hours ->
                            NccText(tourDurationLabel(hours), style = metaStyle)
                        }
                        // Italian singular/plural ending: 1 gives "1 partenza", while 0 or 3 give
                        // "0 partenze" and "3 partenze". The leading dot is printed even when no
                        // duration label precedes it.
                        NccText(
                            "\u00b7 ${entry.departures.size} partenz${if (entry.departures.size == 1) "a" else "e"}",
                            style = metaStyle,
                        )
                    }
                }
                // Compact layouts keep the pill inside the summary row.
                if (compactSummary) {
                    PricedPill(entry = entry, pricedCount = pricedCount)
                }
            }
            if (!compactSummary) {
                // Outside compact layouts the pill is a sibling after the weighted summary row.
                PricedPill(entry = entry, pricedCount = pricedCount)
            }
        },
        body = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(nlc.pick(10.dp, 12.dp, 14.dp)),
            ) {
                // Each row's select lambda is remembered by sink and departure, so the same
                // instance is reused across recompositions until either changes. When
                // onSelectDeparture is null, onSelect is null for every row.
                entry.departures.forEach { dep ->
                    val onSelect: (() -> Unit)? = onSelectDeparture?.let { sink ->
                        remember(sink, dep) { { sink(dep) } }
                    }
                    DepartureRow(departure = dep, onSelect = onSelect)
                }
            }
        },
    )
}
