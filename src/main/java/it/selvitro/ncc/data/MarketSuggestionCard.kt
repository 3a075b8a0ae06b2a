/*
 * Holds one serializable suggestion pairing the user's ride with another ride, with distance and
 * minute savings for each side.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Only otherName has a default, so decoding accepts input without that key; every other field must
 * be present.
 */
@Serializable
data class MarketSuggestionCard(
    val id: String,
    val status: String,
    val myRide: MarketSuggestionRide,
    val theirRide: MarketSuggestionRide,
    val otherName: String? = null,
    val savingKmMine: Double,
    val savingMinMine: Double,
    val savingKmTheirs: Double,
    val savingMinTheirs: Double,
    val canAct: Boolean,
)
