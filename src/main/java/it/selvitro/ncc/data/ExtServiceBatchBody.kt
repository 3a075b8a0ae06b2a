/*
 * Holds one batch request: several transfer legs sharing a passenger count, a source, and optional
 * vehicle, driver, supplier, guest and luggage details.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Only transfers, pax and source lack defaults, so decoding requires them; any other field may be
 * absent and becomes null.
 */
@Serializable
data class ExtServiceBatchBody(
    val transfers: List<ExtServiceTransferLeg>,
    val pax: Int,
    val vehicleId: String? = null,
    val driverId: String? = null,
    val source: String,
    val supplierId: String? = null,
    val notes: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
)
