/*
 * Serializable ride suggestion holding route endpoints, a pickup time string and an optional
 * compenso.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketSuggestionRide(
    val routeFrom: String,
    val routeTo: String,
    val pickupAt: String,
    val compenso: Double? = null
) {
    /**
     * Recomputed from pickupAt on every read; having no backing field, it is not serialized.
     */
    val pickupDate: Long?
        get() = parseIsoToEpochMillis(pickupAt)
}
