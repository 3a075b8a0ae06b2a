package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Posizione di un driver della flotta, con coordinate, stato e istante dell'ultimo aggiornamento.
 */
@Serializable
data class FleetPosition(
    val driverId: String,
    val driverName: String? = null,
    val driverStatus: String? = null,
    val lat: Double,
    val lng: Double,
    val heading: Double? = null,
    val updatedAt: String,
    /** Corsa dell'autista, se presente. */
    val ride: FleetRide? = null,
) {
    /** Identificativo della posizione, coincide con `driverId`. */
    val id: String get() = driverId
}
