/*
 * Serializable location that wraps one RouteLatLng; decoding fails when latLng is missing.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
data class RouteLocation(
    val latLng: RouteLatLng,
)
