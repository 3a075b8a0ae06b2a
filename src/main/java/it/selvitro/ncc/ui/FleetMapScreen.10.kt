package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.FleetRide
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun RouteRow(ride: FleetRide, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed 26dp slot keeps route text aligned across rows.
        Box(modifier = Modifier.width(26.dp).padding(top = 1.dp), contentAlignment = Alignment.Center) {
            // Icon size follows the Body text size for the current layout plus 5, e.g. Body 15
            // gives a 20dp icon. A null contentDescription leaves it unannounced by screen
            // readers.
            Icon(Icons.Filled.DirectionsCar, contentDescription = null,
                tint = BkColor.azure,
                modifier = Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 5).dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Missing route ends are shown as a dash
            NccText(
                "${ride.fromLabel ?: "\u2014"} \u2192 ${ride.toLabel ?: "\u2014"}",
                maxLines = 2,
                style = nccTextStyle(NccFont.size(NccFont.Style.RowTitle, nlc) + 1, FontWeight.Bold, BkColor.ink),
            )
            // The guest line, including the pax count, appears only when guestName is non-null and
            // non-empty, so a ride without a guest never shows its passenger count.
            ride.guestName?.takeIf { it.isNotEmpty() }?.let {
                NccText("$it \u00b7 ${ride.pax} pax", style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
            // Pill appears only for rides flagged childSeat.
            if (ride.childSeat) NccChildSeatPill(modifier = Modifier.padding(top = 3.dp))
        }
    }
}

@Composable
private fun NoRide() {
    NccText("Nessuna corsa assegnata oggi", style = nccFont(NccFont.Style.Meta, BkColor.muted))
}
