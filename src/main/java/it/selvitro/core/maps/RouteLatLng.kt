/*
 * Serializable coordinate pair storing latitude and longitude as doubles, with no range checks.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
data class RouteLatLng(
    val latitude: Double,
    val longitude: Double,
)
