/*
 * Serializable model of a group of linked rides with totals and ISO timestamp strings, exposing
 * pickup and window-end times as epoch milliseconds through derived getters.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Un pacchetto di corse collegate (legs), eventualmente andata e ritorno.
 */
@Serializable
data class DispatchPackageCard(
    val groupId: String,
    val label: String,
    val legsCount: Int,
    val roundTrip: Boolean = false,
    val legs: List<DispatchCard> = emptyList(),
    val priceTotal: Double = 0.0,
    val driverNet: Double = 0.0,
    val quoteRequired: Boolean = false,
    val pickupAt: String,
    val createdAt: String,
    val windowEndsAt: String? = null,
    val counterMinNet: Double? = null,
    val counterMaxNet: Double? = null,
) {
    /**
     * Recomputed on every read and has no backing field, so it is left out of serialization.
     */
    val pickupAtValue: Long? get() = parseIsoToEpochMillis(pickupAt)
    /**
     * A null windowEndsAt returns null without calling the parser.
     */
    val windowEndsAtValue: Long? get() = windowEndsAt?.let(::parseIsoToEpochMillis)
}
