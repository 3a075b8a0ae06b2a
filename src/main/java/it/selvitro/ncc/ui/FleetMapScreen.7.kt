package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.data.FleetRide
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.nccLayout

// Fleet driver card: a rounded, shadowed panel that shows the driver's identity,
// close control, and, when a ride is known, its route, timing and estimated arrival.
@Composable
private fun FleetDriverCard(
    position: FleetPosition,
    nowMs: Long,
    etaMs: Long?,
    etaIsPickup: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val layout = nccLayout()
    val shape = RoundedCornerShape(20.dp)
    // Copied into a local val so the null checks below smart-cast it to non-null FleetRide in both
    // layouts.
    val ride: FleetRide? = position.ride
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 16.dp, shape = shape, clip = false, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.08f))
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(NccDims.cardPadding(layout)),
        verticalArrangement = Arrangement.spacedBy(if (layout.isRegularOrWider) 14.dp else 12.dp),
    ) {
        if (layout.isRegularOrWider) {
            // WIDE: row 1 = identity · times · close; then a bordered box with the route and the ETA.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                DriverIdentity(position, nowMs)
                if (ride != null) {
                    // Half-dp vertical divider between identity and times; shown only when a ride
                    // exists, since times need one.
                    Box(
                        Modifier
                            .width(1.dp / 2f)
                            .height(36.dp)
                            .background(
                                BkColor.line
                            )
                    )
                    TimeAndStatus(ride)
                }
                // Weighted spacer pushes the close button to the trailing edge however wide the
                // card is.
                Spacer(Modifier.weight(1f))
                CloseButton(onClose)
            }
            if (ride != null) {
                // Bordered journey box: route, then the ETA when known.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, BkColor.line, RoundedCornerShape(NccRadius.tile))
                        .padding(horizontal = 16.dp)
                ) {
                    // The box pads only horizontally, so each row carries its own 12dp vertical
                    // padding around the separator.
                    RouteRow(ride, Modifier.padding(vertical = 12.dp))
                    // Separator and ETA appear together, so a card with no ETA never ends in a
                    // dangling separator.
                    if (etaMs != null) {
                        NccSeparator()
                        EtaRow(ride, etaMs, etaIsPickup, Modifier.padding(vertical = 12.dp))
                    }
                }
            } else {
                // Without a ride, both layouts show the same placeholder under the header row.
                NoRide()
            }
        } else {
            // NARROW: identity + close, then stacked journey, then ETA line.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Weight lets the identity take the leftover width, so a long name cannot push the
                // close button off the card.
                DriverIdentity(position, nowMs, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                CloseButton(onClose)
            }
            if (ride != null) {
                TimeAndStatus(ride)
                NccSeparator()
                RouteRow(ride)
                if (etaMs != null) {
                    NccSeparator()
                    EtaRow(ride, etaMs, etaIsPickup)
                }
            } else {
                NoRide()
            }
        }
    }
}
