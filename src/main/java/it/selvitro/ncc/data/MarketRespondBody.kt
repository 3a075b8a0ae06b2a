/*
 * Holds one action string, serialized by kotlinx.serialization as a single-field object.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketRespondBody(
    val action: String
)
