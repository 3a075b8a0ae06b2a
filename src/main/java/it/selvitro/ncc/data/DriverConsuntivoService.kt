/*
 * Holds one driver service record as a kotlinx-serializable value carrying schedule, route,
 * passenger, payment and agency fields, mostly optional.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Only origin and balanceCollected lack defaults, so decoding fails when either key is missing;
 * any other absent key decodes to null, or to false for childSeat.
 */
@Serializable
data class DriverConsuntivoService(
    // Orario servizio
    val time: String? = null,

    // Pickup/dropoff
    val pickup: String? = null,
    val dropoff: String? = null,

    val routeLabel: String? = null,
    val guestName: String? = null,
    val pax: Int? = null,
    val childSeat: Boolean = false,
    val flightNumber: String? = null,

    val origin: String,

    val refCode: String? = null,

    // Importi
    val priceTotal: Double? = null,
    val basePrice: Double? = null,
    val priceNet: Double? = null,
    val deposit: Double? = null,
    val balanceAmount: Double? = null,
    val balanceCollected: Boolean,
    val balanceMethod: String? = null,
    val commissioni: Double? = null,

    // Agenzia / Fornitore
    val agency: String? = null,
    val supplierName: String? = null,

    // Note
    val notes: String? = null
)
