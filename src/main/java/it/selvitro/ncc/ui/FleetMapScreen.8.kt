package it.selvitro.ncc.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

// Driver avatar beside their name and last-seen label.
@Composable
private fun DriverIdentity(position: FleetPosition, nowMs: Long, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Border comes before padding, so the ring is drawn at the outer edge and the avatar sits
        // 2dp inside it; swapping them would put the ring on the avatar itself.
        Box(
            modifier = Modifier
                .border(2.dp, BkColor.azure, CircleShape)
                .padding(2.dp), // azure ring around the avatar
            contentAlignment = Alignment.TopStart,
        ) {
            // A null driver name shows "?" in the avatar rather than the "Autista" text used for
            // the name line.
            NccAvatar(position.driverName ?: "?", size = nlc.pick(48.dp, 50.dp, 52.dp))
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            NccText(
                position.driverName ?: "Autista",
                maxLines = 1,
                style = nccFont(NccFont.Style.CardTitle, BkColor.ink),
            )
            // The label is measured against the caller's nowMs rather than a clock read here.
            NccText(
                fleetLastSeenLabel(parseFleetUpdatedAtMs(position.updatedAt), nowMs),
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
            )
        }
    }
}
