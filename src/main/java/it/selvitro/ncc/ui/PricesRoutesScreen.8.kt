package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.design.NccAccordionCard
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Expandable section that lists the routes of one locality and lets each route be
// toggled or edited.
@Composable
private fun LocalitaSection(
    group: LocalitaGroup,
    isOpen: Boolean,
    togglingIds: Set<String>,
    onToggleZone: () -> Unit,
    onEdit: ((RouteRow) -> Unit)?,
    onToggle: ((RouteRow) -> Unit)?,
) {
    val layout = nccLayout()
    NccAccordionCard(
        open = isOpen,
        testTag = "pricing-localita-toggle",
        onToggle = onToggleZone,
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NccText(
                    group.name,
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.RowTitle, layout),
                        FontWeight.Bold, BkColor.ink,
                    ),
                )
                NccText("·", style = nccFont(NccFont.Style.Meta, BkColor.faint))
                // The count is taken from pairs, the same list rendered in the body.
                NccText(trattaCountLabel(group.pairs.size),
                    style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
        },
        body = {
            Column(
                Modifier.padding(layout.pick(10.dp, 12.dp, 12.dp)),
                verticalArrangement = Arrangement.spacedBy(layout.pick(8.dp, 8.dp, 6.dp)),
            ) {
                // Rows keep the order of group.pairs. An empty list leaves the body blank while
                // the header still shows the count.
                for (row in group.pairs) {
                    // Each callback is bound to its row and remembered by callback and row, so
                    // recomposition reuses the same lambda while neither changes. A null callback
                    // is passed on as null, not as a no-op. The flag is true while this row's id
                    // is in togglingIds.
                    PricingRow(
                        row,
                        row.id in togglingIds,
                        onEdit?.let { cb -> remember(cb, row) { { cb(row) } } },
                        onToggle?.let { cb -> remember(cb, row) { { cb(row) } } },
                    )
                }
            }
        },
    )
}
