/*
 * Carries one listing through kotlinx.serialization, keeping its times as text and deriving Long
 * values from them on demand.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; the rest are required.
 */
@Serializable
data class MarketListingCard(
    val id: String,
    val sourceType: String,
    val routeFrom: String,
    val routeTo: String,
    val pickupAt: String,
    val pax: Int? = null,
    val childSeat: Boolean = false,
    val luggage: String? = null,
    val vehicleType: String? = null,
    val notes: String? = null,
    val compensoNet: Double,
    val status: String,
    val posterName: String? = null,
    val expiresAt: String,
    val createdAt: String
) {
    /**
     * Has no backing field, so it is reparsed on each read and left out of serialization.
     */
    val pickupDate: Long?
        get() = parseIsoToEpochMillis(pickupAt)

    val expiresDate: Long?
        get() = parseIsoToEpochMillis(expiresAt)
}
