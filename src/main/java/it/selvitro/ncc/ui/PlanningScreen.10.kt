package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningItem
import it.selvitro.ncc.data.PlanningLane
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout

// Detail sheet of a planning item: source and state pills, detail rows, the list of
// lanes it can be assigned to and the button that removes it from its vehicle.
// onAssign receives the chosen lane, or null to unassign.
@Composable
private fun PlanningDetailSheet(
    item: PlanningItem,
    lanes: List<PlanningLane>,
    onAssign: (PlanningLane?) -> Unit,
) {
    NccSheetScaffold {
        // hero
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            NccFlowRow(horizontalGap = 8.dp, verticalGap = 6.dp) {
                NccPill(
                    label = planningSourceLabel(item),
                    tone = if (item.isExternal) BkChipTone.Neutral else BkChipTone.Azure,
                )
                if (item.childSeat) NccChildSeatPill()
                if (item.conflict) NccPill(
                    label = "Si accavalla", tone = BkChipTone.Amber, icon = Icons.Filled.Warning,
                )
            }
            NccText(item.title, style = NccFont.of(NccFont.Style.CardTitle, nccLayout(), BkColor.ink))
        }

        // details
        NccCard(padding = 14.dp) {
            NccDividedColumn {
                // The time row is always present, with a dash standing in for a missing time.
                item {
                    NccDetailRow(
                        icon = NccIcons.clock, iconColor = BkColor.azure,
                        label = "Orario", value = item.slotTime ?: "—")
                }
                // A count of zero or below hides the passenger row.
                if (item.pax > 0) {
                    item {
                        NccDetailRow(
                            icon = Icons.Outlined.People, iconColor = BkColor.azure,
                            label = "Passeggeri", value = item.pax.toString())
                    }
                }
                // Each optional field adds its row only when non-null.
                item.guestName?.let { guest -> item {
                    NccDetailRow(icon = Icons.Outlined.Badge, value = guest,
                        iconColor = BkColor.azure, label = "Cliente")
                } }
                item.flightNumber?.let { flight -> item {
                    NccDetailRow(icon = NccIcons.airplane, iconColor = BkColor.azure,
                        label = "Volo", value = flight)
                } }
                item.refCode?.let { ref -> item {
                    NccDetailRow(icon = Icons.Outlined.Tag, iconColor = BkColor.muted,
                        label = "Riferimento", value = ref)
                } }
            }
        }

        // assign to vehicle
        NccSectionTitle("Assegna a", modifier = Modifier.padding(top = 4.dp))
        NccGroup {
            // An empty lane list leaves the group without rows, so only the unassign button can
            // change the item.
            lanes.forEach { lane ->
                item {
                    NccListRow(
                        leading = NccLeading.Photo(
                            imageUrl = lane.imageUrl,
                            fallback = if (lane.status == "maintenance") Icons.Filled.Build
                                else Icons.Filled.DirectionsCar,
                        ),
                        title = lane.name,
                        subtitle = lane.plate,
                        modifier = Modifier.testTag("planning-assign-${lane.id}"),
                        onClick = { onAssign(lane) },
                    ) {
                        when {
                            // The assigned check is tested first, so a lane under maintenance that
                            // already holds this item shows the check rather than the build icon.
                            lane.vehicleId == item.vehicleId -> Icon(
                                NccIcons.checkmarkCircleFill, "Assegnata qui",
                                modifier = Modifier.size(20.dp), tint = BkColor.ok)
                            // Maintenance lanes stay clickable; this icon only marks them, and its
                            // null description leaves it unannounced to screen readers.
                            lane.status == "maintenance" -> Icon(
                                Icons.Filled.Build, null,
                                modifier = Modifier.size(18.dp), tint = BkColor.amber)
                        }
                    }
                }
            }
        }

        // remove from vehicle
        if (item.vehicleId != null) {
            // Shown only when the item has a vehicle; onAssign(null) is the unassign signal.
            NccButton(label = "Togli dalla vettura",
                onClick = { onAssign(null) },
                style = NccButtonStyle.DestructiveOutline)
        }
    }
}
