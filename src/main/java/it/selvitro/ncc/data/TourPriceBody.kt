/*
 * Serializable payload tying an experience and departure slug to optional net sedan and minivan
 * prices, null when omitted.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class TourPriceBody(
    val experienceId: String,
    val departureSlug: String,
    val netSedan: Double? = null,
    val netMinivan: Double? = null,
)
