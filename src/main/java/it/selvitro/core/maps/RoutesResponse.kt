/*
 * Serializable response holding routes, which decode to an empty list when absent.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
internal data class RoutesResponse(
    val routes: List<RouteObject> = emptyList(),
)
