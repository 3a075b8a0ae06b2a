package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Dettaglio servizio esteso.
 * Tutti i campi tranne id sono opzionali.
 */
@Serializable
data class ExtServiceDetail(
    val id: String,
    val date: String? = null,
    val time: String? = null,
    val pax: Int? = null,
    val price: Double? = null,
    val balanceAmount: Double? = null,
    val source: String? = null,
    val supplierId: String? = null,
    val vehicleId: String? = null,
    val driverId: String? = null,
    val notes: String? = null,
    // Cliente
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    // Percorso
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    // Opzionali
    val flightNumber: String? = null,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
    val marketLocked: Boolean? = null
)
