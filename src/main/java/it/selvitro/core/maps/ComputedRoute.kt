package it.selvitro.core.maps

import com.google.android.gms.maps.model.LatLng

/**
 * Route result; steps defaults to empty when no turn-by-turn data is supplied.
 */
data class ComputedRoute(
    val polyline: List<LatLng>,
    val durationSeconds: Int,
    val distanceMeters: Int,
    /** First turn instruction, if any. */
    val firstInstruction: String?,
    /** Turn-by-turn steps. */
    val steps: List<RouteInstruction> = emptyList(),
)
