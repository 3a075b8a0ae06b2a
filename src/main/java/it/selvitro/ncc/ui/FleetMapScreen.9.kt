package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.FleetRide
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLiveRules
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun TimeAndStatus(ride: FleetRide) {
    val nlc = nccLayout()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without a slot time, the clock and time are omitted and the row starts with the pill.
        ride.slotTime?.let {
            // The icon is 4 dp larger than the body text size, so it scales with the layout.
            Icon(NccIcons.clock, null, Modifier.size(NccFont.size(NccFont.Style.Body, nlc).dp + 4.dp), BkColor.azure)
            NccText(it, style = nccTextStyle(NccFont.size(NccFont.Style.CardTitle, nlc), FontWeight.Bold, BkColor.ink, mono = true))
        }
        // The live pill takes precedence, and the status pill is drawn only when no live spec is
        // returned. An active ride gets the azure tone and any other ride gets neutral.
        NccLiveRules.pill(ride.live)?.let { spec ->
            NccPill(spec, modifier = Modifier.testTag("ncc-live-pill"))
        } ?: NccPill(ride.statusLabel, if (fleetRideActive(ride.corsaStatus)) BkChipTone.Azure else BkChipTone.Neutral)
    }
}

@Composable
private fun CloseButton(onClose: () -> Unit) {
    val nlc = nccLayout()
    val sz = nlc.pick(34.dp, 36.dp, 38.dp)
    // Clipping comes before clickable so the press ripple stays inside the circle.
    Box(
        Modifier
            .size(sz)
            .clip(CircleShape)
            .background(BkColor.card, CircleShape)
            .border(1.dp, BkColor.line2, CircleShape)
            .clickable(role = Role.Button, onClickLabel = "Chiudi", onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Icon(NccIcons.xmark, "Chiudi", modifier = Modifier.size(16.dp), tint = BkColor.muted)
    }
}
