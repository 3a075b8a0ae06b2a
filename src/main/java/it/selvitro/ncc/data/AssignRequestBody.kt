/*
 * Serializable request body naming a vehicle and a driver; either may be null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class AssignRequestBody(
    val vehicleId: String? = null,
    val driverId: String? = null,
)
