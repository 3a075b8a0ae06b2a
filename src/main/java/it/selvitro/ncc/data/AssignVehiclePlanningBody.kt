/*
 * Serializable payload carrying a source and an id, plus two optional vehicle ids that default to
 * null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class AssignVehiclePlanningBody(
    val source: String,
    val id: String,
    val vehicleId: String? = null,
    val fromVehicleId: String? = null,
)
