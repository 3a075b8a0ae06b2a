/*
 * Wraps a list of VehicleCard entries so kotlinx.serialization can encode and decode it as one
 * object.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class VehiclesResponse(val vehicles: List<VehicleCard>)
