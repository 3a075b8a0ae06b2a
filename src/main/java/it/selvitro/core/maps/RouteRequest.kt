/*
 * Serializable route request made of origin and destination waypoints plus travel mode and routing
 * preference strings.
 */
package it.selvitro.core.maps

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class RouteRequest(
    val origin: RouteWaypoint,
    val destination: RouteWaypoint,
    @EncodeDefault val travelMode: String = "DRIVE",
    @EncodeDefault val routingPreference: String = "TRAFFIC_AWARE",
)
