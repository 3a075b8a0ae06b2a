/*
 * Resolves the pickup and dropoff points of a service as two child coroutines in the receiver
 * scope, then returns them as a pair in which either point may be null.
 */
package it.selvitro.core.maps

import android.content.Context

import com.google.android.gms.maps.model.LatLng

import it.selvitro.core.model.ServiceCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Resolves the pickup and dropoff coordinates of [service] concurrently. */
suspend fun CoroutineScope.routeCoordinates(
    context: Context,
    service: ServiceCard,
): Pair<LatLng?, LatLng?> {
    // Both lookups start before either is awaited, so they can run at the same time.
    val pickup = async { resolveCoordinate(context, service.pickupAddress, service.fromLabel) }
    val dropoff = async { resolveCoordinate(context, service.dropoffAddress, service.toLabel) }
    // The pair always holds pickup first and dropoff second.
    return pickup.await() to dropoff.await()
}
