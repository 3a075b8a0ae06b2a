/*
 * Serializable snapshot of a train's coordinates, station name, source and update time.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class TrainPosition(
    val lat: Double,
    val lng: Double,
    val stationName: String,
    val source: String,
    val updatedAt: String,
    val delayMinutes: Int? = null,
)
