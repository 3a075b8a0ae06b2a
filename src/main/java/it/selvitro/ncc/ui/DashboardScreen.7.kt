package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.StatsBySource
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroupScope
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccMetricTile
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

// ===========================================================================
// METRIC GRID
// ===========================================================================

private fun NccGroupScope.metricTiles(stats: StatsData, boxed: Boolean) {
    // The ride count is shown as a plain integer, while the other two tiles go through currency
    // formatting.
    item {
        NccMetricTile(
            icon = Icons.Filled.DirectionsCar, label = "Corse",
            value = stats.ridesCount.toString(),
            boxed = boxed,
        )
    }
    item {
        NccMetricTile(
            icon = NccIcons.eurosign, label = "Media",
            value = currency(stats.avgRide),
            boxed = boxed,
        )
    }
    // This is the only tile with a tone and label colour, amber, which sets pending balances apart
    // from earned figures.
    item {
        NccMetricTile(
            icon = NccIcons.clock, label = "Sospesi",
            value = currency(stats.pendingBalance),
            tone = it.selvitro.core.design.BkColor.Amber,
            labelColor = NccColor.AmberText,
            boxed = boxed,
        )
    }
}

// ===========================================================================
// LABELED CARD shell
// ===========================================================================

@Composable
private fun LabeledCard(
    title: String,
    modifier: Modifier = Modifier,
    rows: NccGroupScope.() -> Unit,
) {
    val layout = nccLayout()
    // Card padding is zero so the divided rows can run edge to edge; only the label gets an inset.
    NccCard(modifier = modifier, padding = 0.dp) {
        // Inset is chosen per layout size (14, 16 or 18 dp) and applied here rather than on the
        // card, because the card itself has zero padding.
        val pad = layout.pick(compact = 14.dp, regular = 16.dp, expanded = 18.dp)
        NccCardLabel(
            text = title,
            modifier = Modifier.padding(start = pad, end = pad, top = pad, bottom = 4.dp),
        )
        // The bottom padding of 4 dp matches the label's bottom inset, so the rows sit between two
        // equal 4 dp gaps.
        NccDividedColumn(modifier = Modifier.padding(bottom = 4.dp), rows)
    }
}

@Composable
private fun PerFonteCard(bySource: StatsBySource, modifier: Modifier = Modifier) {
    LabeledCard(
        title = "Per fonte",
        modifier = modifier,
        rows = {
            item {
                // The three sources are shown in a fixed order (Blue Keys, direct, suppliers),
                // each with its own tint, and no row is hidden when its amount is zero.
                SourceRow(
                    icon = Icons.Filled.VpnKey, tint = it.selvitro.core.design.BkColor.Azure,
                    title = "Blue Keys", amount = bySource.bk,
                )
            }
            item {
                SourceRow(
                    icon = Icons.Filled.Person, tint = it.selvitro.core.design.BkColor.Ok,
                    title = "Clienti diretti", amount = bySource.direct,
                )
            }
            item {
                SourceRow(
                    icon = Icons.Filled.DirectionsCar, tint = it.selvitro.core.design.BkColor.Amber,
                    title = "Fornitori", amount = bySource.supplier,
                )
            }
        },
    )
}

@Composable
private fun SourceRow(
    icon: ImageVector,
    tint: androidx.compose.ui.graphics.Color,
    title: String,
    amount: Double,
) {
    // The leading circle takes the source's tint so the icon colour identifies the source.
    NccListRow(
        leading = NccLeading.Circle(icon = icon, tint = tint),
        title = title,
        trailing = { AmountText(amount) },
    )
}

@Composable
private fun AmountText(amount: Double) {
    // Amounts stay on one unwrapped line so the trailing slot never splits a currency value across
    // rows.
    NccText(
        text = currency(amount),
        softWrap = false,
        maxLines = 1,
        style = nccFont(NccFont.Style.AmountM, BkColor.Ink),
    )
}
