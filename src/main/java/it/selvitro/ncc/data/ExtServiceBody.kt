/*
 * Describes one service booking as a serializable record: date, time, route, pax, price and source
 * are required, and everything else defaults to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, while a missing required field makes decoding
 * fail.
 */
@Serializable
data class ExtServiceBody(
    val date: String,
    val time: String,
    val from: String,
    val to: String,
    val pax: Int,
    val vehicleId: String? = null,
    val driverId: String? = null,
    val price: Double,
    val balanceAmount: Double? = null,
    val source: String,
    val supplierId: String? = null,
    val notes: String? = null,
    // Guest contact details.
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    // Detailed pickup / drop-off addresses.
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    // Transfer metadata: flight code, luggage and child seat.
    val flightNumber: String? = null,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
)
