package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * A ride that can be picked for listing on the market. Tickets may carry no reference code
 * (nullable).
 */
@Serializable
data class MarketRideCard(
    /** Kind of the source item the card was built from. */
    val sourceKind: String,
    val sourceId: String,
    val refCode: String? = null,
    val routeFrom: String,
    val routeTo: String,
    /** ISO date-time string of the pickup. */
    val pickupAt: String,
    val pax: Int? = null,
    val childSeat: Boolean = false,
    val vehicleType: String? = null,
    val luggage: String? = null,
    val compensoNet: Double? = null,
    /** True when this ride is already listed. */
    val alreadyListed: Boolean
) {
    /** Selection key combining source kind and source id. */
    val id: String get() = "$sourceKind:$sourceId"

    /** Epoch-millis of the pickup instant, or null when unparseable. */
    val pickupDate: Long? get() = parseIsoToEpochMillis(pickupAt)
}
