package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Top-level wrapper holding locations and routes. */
@Serializable
data class RoutesResponse(
    val locations: List<RouteLocation>,
    val routes: List<RouteEntry>,
)
