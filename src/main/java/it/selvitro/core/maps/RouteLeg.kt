/*
 * Serializable route leg made of steps; when the steps field is absent, decoding gives an empty
 * list.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
internal data class RouteLeg(
    val steps: List<RouteStep> = emptyList(),
)
