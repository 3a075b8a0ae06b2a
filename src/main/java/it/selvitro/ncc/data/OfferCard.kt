/*
 * Holds a serializable offer for a job: net and total amounts, a status, and optional vehicle and
 * job details.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OfferCard(
    val id: String,
    val jobId: String,
    val offerNet: Double,
    val offerTotal: Double,
    val vehicleType: String? = null,
    val vehicleId: String? = null,
    val status: String,
    val job: DispatchCard? = null,
)
