package it.selvitro.ncc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.design.LocalNccPageGutter
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccLiveRules
import it.selvitro.ncc.design.nccLayout

@Composable
private fun FleetMapContent(
    density: Density,
    position: FleetPosition?,
    nlc: NccLayoutClass,
    routePoints: MutableState<List<LatLng>>,
    pickupLatLng: MutableState<LatLng?>,
    isPickup: MutableState<Boolean>,
    etaMs: MutableState<Long?>,
    fleetPositions: MutableState<List<FleetPosition>>,
    selectedDriverId: MutableState<String?>,
) {
    // Senza almeno 2 punti la polyline non si disegna.
    val routePts = routePoints.value
    if (routePts.size > 1) {
        Polyline(
            points = routePts,
            color = BkColor.azure,
            width = with(density) { 4.dp.toPx() },
            startCap = RoundCap(),
            endCap = RoundCap(),
            jointType = JointType.ROUND,
        )
    }

    val pickupPos = pickupLatLng.value
    val markerRide = position?.ride
    if (pickupPos != null && markerRide != null) {
        // L'orario previsto vale solo in fase di pickup; il ritardo confronta ETA e orario previsto.
        val scheduledMs = if (isPickup.value) markerRide.pickupToday else null
        val markerIsLate = fleetEtaLate(etaMs.value, scheduledMs)
        val markerWarns = NccLiveRules.warns(markerRide.live)
        // The remembered state keeps its first position, so this effect moves the marker whenever
        // the pickup point changes.
        val state = rememberMarkerState(key = "fleet-arrival", position = pickupPos)
        LaunchedEffect(pickupPos) { state.position = pickupPos }
        // The pin is drawn once as a bitmap and redrawn only when a key changes. Absent times are
        // keyed as 0L.
        MarkerComposable(
            keys = *arrayOf(
                isPickup.value,
                scheduledMs ?: 0L,
                etaMs.value ?: 0L,
                markerIsLate,
                markerWarns,
                nlc,
            ),
            state = state,
            anchor = Offset(0.5f, 0.5f),
        ) {
            FleetArrivalPin(
                isPickup = isPickup.value,
                text = fleetArrivalTimesLine(
                    isPickup = isPickup.value,
                    scheduledMs = scheduledMs,
                    etaMs = etaMs.value,
                ),
                isLate = markerIsLate,
                warns = markerWarns,
            )
        }
    }

    // Un pin per ogni driver; il tap seleziona il driver.
    for (entry in fleetPositions.value) {
        val isSelected = entry.driverId == selectedDriverId.value
        val isDriverRideActive = fleetRideActive(entry.ride?.corsaStatus)
        val latLng = LatLng(entry.lat, entry.lng)
        // The key includes the driver id, so each driver keeps its own marker state across
        // recompositions and reordering of the list.
        val state = rememberMarkerState(key = "fleet-pin-${entry.driverId}", position = latLng)
        // The remembered state would keep the first coordinates, so new positions are pushed here.
        LaunchedEffect(latLng) { state.position = latLng }
        // The keys cover every value the pin shows, so selection and ride changes redraw the
        // bitmap.
        MarkerComposable(
            keys = *arrayOf(entry.driverId, isSelected, isDriverRideActive, nlc),
            state = state,
            anchor = Offset(0.5f, 0.5f),
            onClick = {
                selectedDriverId.value = entry.driverId
                true
            },
        ) {
            FleetPositionPin(
                driverName = entry.driverName,
                isSelected = isSelected,
                isActive = isDriverRideActive,
            )
        }
    }
}

@Composable
private fun CompositionLocalGutter(content: @Composable () -> Unit) {
    // The gutter follows the current layout class, so content inside gets widths that match the
    // screen size.
    CompositionLocalProvider(
        LocalNccPageGutter provides NccDims.gutter(nccLayout()),
        content = content,
    )
}
