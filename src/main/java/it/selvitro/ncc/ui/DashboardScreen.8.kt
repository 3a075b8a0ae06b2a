package it.selvitro.ncc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.StatsDriverRow
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont

// Draws the "per driver" card: one row for each driver, with a subtitle and a revenue amount.
// Rows without a driver are shown as unassigned and cannot be opened.
@Composable
private fun PerAutistaCard(
    byDriver: List<StatsDriverRow>,
    onOpenDriver: (driverId: String, name: String) -> Unit,
) = LabeledCard("Per autista") {
    byDriver.forEach { d ->
        item {
            // Copied into locals so the null checks below smart-cast them to non-null String for
            // the click lambda.
            val driverId = d.driverId
            val name = d.name
            // A tap target exists only when both driverId and name are present, and clickable
            // follows from it, so a row with a name but no id is drawn normally yet cannot be
            // opened.
            val tapTarget =
                if (driverId != null && name != null) {
                    // Remembered on the callback, id and name, so the same lambda instance is
                    // reused across recompositions and only replaced when one of these changes.
                    remember(onOpenDriver, driverId, name) { { onOpenDriver(driverId, name) } }
                } else {
                    null
                }
            NccListRow(
                leading =
                    d.name?.let(NccLeading::Avatar)
                        ?: NccLeading.Circle(Icons.Filled.PersonOff, BkColor.danger),
                title = d.name ?: "Non assegnate",
                clickable = tapTarget != null,
                titleColor = if (d.name == null) BkColor.danger else null,
                onClick = tapTarget,
                content = {
                    NccText(
                        driverSubtitle(d.rides, d.pending),
                        maxLines = 2,
                        style =
                            nccFont(
                                NccFont.Style.Meta,
                                if (d.pending > 0.0) NccColor.amberText else BkColor.muted,
                            ),
                    )
                },
                trailing = { AmountText(d.revenue) },
            )
        }
    }
}
