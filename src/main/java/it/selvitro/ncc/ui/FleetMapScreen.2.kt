package it.selvitro.ncc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import it.selvitro.core.maps.appSigningCertSha1
import it.selvitro.core.maps.centerCamera
import it.selvitro.core.maps.computeRoute
import it.selvitro.core.maps.mapsApiKey
import it.selvitro.core.maps.resolveCoordinate
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.data.NccApi
import java.util.concurrent.CancellationException

// Accessors for the fleet map's state holders.
private fun readPositions(state: MutableState<List<FleetPosition>>): List<FleetPosition> {
    return state.value
}

private fun readCount(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun readString(state: MutableState<String?>): String? {
    return state.value
}

private fun readLong(state: MutableState<Long>): Long {
    return state.value
}

private fun writeLong(state: MutableState<Long>, l: Long) {
    state.value = l
}

private fun readLatLngs(state: MutableState<List<LatLng>>): List<LatLng> {
    return state.value
}

private fun readLatLng(state: MutableState<LatLng?>): LatLng? {
    return state.value
}

private fun readLongOrNull(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readToggle(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeToggle(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private suspend fun recomputeRoute(
    context: Context,
    positionsState: MutableState<List<FleetPosition>>,
    selectedId: MutableState<String?>,
    routePoints: MutableState<List<LatLng>>,
    target: MutableState<LatLng?>,
    eta: MutableState<Long?>,
    pickupFlag: MutableState<Boolean>,
) {
    val sel = fleetSelectedPosition(readPositions(positionsState), readString(selectedId))
    val ride = sel?.ride
    // With no selected driver or no ride, route, target and ETA are cleared; pickupFlag keeps its
    // last value.
    if (sel == null || ride == null) {
        writeLatLngs(routePoints, emptyList())
        writeLatLng(target, null)
        writeLongOrNull(eta, null)
        return
    }
    // The flag picks the ride's pickup label as destination, otherwise the drop-off label.
    val pickup = fleetTargetIsPickup(ride.corsaStatus)
    writeToggle(pickupFlag, pickup)
    val address = if (pickup) ride.fromLabel else ride.toLabel
    val destination = resolveCoordinate(context, address, null)
    if (destination == null) {
        writeLatLngs(routePoints, emptyList())
        writeLatLng(target, null)
        writeLongOrNull(eta, null)
        return
    }
    // Written before the route is computed, so the target marker stays even if routing fails.
    writeLatLng(target, destination)
    val origin = LatLng(sel.lat, sel.lng)
    val route = computeRoute(
        origin,
        destination,
        mapsApiKey(context),
        context.packageName,
        appSigningCertSha1(context),
    )
    // A polyline needs at least two points to draw; otherwise the route and ETA are cleared but
    // the target is kept.
    if (route != null && route.polyline.size >= 2) {
        writeLatLngs(routePoints, route.polyline)
        // ETA is an absolute epoch time in milliseconds, e.g. a 300 s route gives now + 300000.
        writeLongOrNull(eta, System.currentTimeMillis() + route.durationSeconds * 1000L)
    } else {
        writeLatLngs(routePoints, emptyList())
        writeLongOrNull(eta, null)
    }
}

/** Loads the fleet positions, re-fits the camera when needed and refreshes the selected driver's route. */
internal suspend fun load(
    api: NccApi,
    cameraState: CameraPositionState,
    positionsState: MutableState<List<FleetPosition>>,
    selectedId: MutableState<String?>,
    context: Context,
    routePoints: MutableState<List<LatLng>>,
    target: MutableState<LatLng?>,
    eta: MutableState<Long?>,
    pickupFlag: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
) {
    var loadedPositions: List<FleetPosition>? = null
    try {
        loadedPositions = api.fleetPositions().positions
    } catch (cancellation: CancellationException) {
        // Rethrown before the generic catch so that coroutine cancellation is not swallowed as an
        // ordinary load failure.
        throw cancellation
    } catch (e: Exception) {
        // On failure keep whatever markers we already have.
    }
    if (loadedPositions != null) {
        // Must be written before recomputeRoute, which reads the selected driver back from
        // positionsState.
        writePositions(positionsState, loadedPositions)
        // Whether to re-fit the camera to the whole fleet depends on the current selection
        // and on the list being empty.
        if (shouldRefitCamera(readString(selectedId) != null, loadedPositions.isEmpty())) {
            centerCamera(
                cameraState,
                loadedPositions.map { position -> LatLng(position.lat, position.lng) },
            )
        }
        // If a driver is selected, refresh his route and ETA against the new positions.
        if (readString(selectedId) != null) {
            recomputeRoute(context, positionsState, selectedId, routePoints, target, eta, pickupFlag)
        }
    }
    // Set even when the fetch failed, so the first-load state ends whether or not positions
    // arrived.
    writeBoolean(loadedState, true)
}
