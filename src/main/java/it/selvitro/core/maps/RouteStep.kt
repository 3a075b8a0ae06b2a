/*
 * Serializable route step whose instruction and end location decode to null when absent.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
internal data class RouteStep(
    val navigationInstruction: NavigationInstruction? = null,
    val endLocation: RouteLocation? = null,
)
