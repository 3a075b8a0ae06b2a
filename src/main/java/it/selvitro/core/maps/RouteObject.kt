/*
 * Decoded route in which every field has a default, so absent keys become zero, null or an empty
 * leg list.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
internal data class RouteObject(
    val distanceMeters: Int = 0,
    val duration: String? = null,
    val polyline: EncodedPolyline? = null,
    val legs: List<RouteLeg> = emptyList(),
)
