/*
 * Serializable waypoint wrapping one required location, so decoding fails without it.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
data class RouteWaypoint(
    val location: RouteLocation,
)
