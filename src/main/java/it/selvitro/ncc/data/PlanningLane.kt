/*
 * Serializable planning lane describing a vehicle, where only the name is required.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanningLane(
    val vehicleId: String? = null,
    val name: String,
    val plate: String? = null,
    val vehicleType: String? = null,
    val status: String? = null,
    val imageUrl: String? = null
) {
    /**
     * Every lane without a vehicle shares this same fallback id.
     */
    val id: String get() = vehicleId ?: "unassigned"
}
