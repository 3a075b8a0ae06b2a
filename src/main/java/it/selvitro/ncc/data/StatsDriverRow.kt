/*
 * Serializable per-driver totals of rides, revenue and pending amounts.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class StatsDriverRow(
    val name: String? = null,
    val driverId: String? = null,
    val rides: Int,
    val revenue: Double,
    val pending: Double
) {
    /**
     * A null driverId falls back to one shared fixed key.
     */
    val id: String get() = driverId ?: "__unassigned__"
}
