package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * View-model för avslutade garor.
 *
 * `awardedTotal`/`awardedNet` kan saknas och blir då null.
 */
@Serializable
data class ClosedGaraCard(
    val id: String,
    val fromName: String,
    val toName: String,
    val vehicleType: String,
    val pax: Int,
    val childSeat: Boolean = false,
    /** ISO-8601; se pickupAtValue för epoch-ms. */
    val pickupAt: String,
    /** ISO-8601; se closedAtValue för epoch-ms. */
    val closedAt: String,
    /** Resultatet som sträng, ej enum. */
    val outcome: String,
    val awardedTotal: Double? = null,
    val awardedNet: Double? = null,
    val offersCount: Int,
    val wonByMe: Boolean
) {
    /**
     * Derived on every read, not stored, so it stays out of the serialized form and always matches
     * pickupAt; the result is nullable, so callers must handle a missing value.
     */
    val pickupAtValue: Long? get() = parseIsoToEpochMillis(pickupAt)
    /**
     * Same as pickupAtValue, computed from closedAt on each access.
     */
    val closedAtValue: Long? get() = parseIsoToEpochMillis(closedAt)
}
