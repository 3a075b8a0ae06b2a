package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** A single transfer leg inside an extended service detail response. */
@Serializable
data class ExtServiceTransferLeg(
    val date: String,
    val time: String,
    val from: String,
    val to: String,
    val price: Double,
    val balanceAmount: Double? = null,
    val flightNumber: String? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null
)
