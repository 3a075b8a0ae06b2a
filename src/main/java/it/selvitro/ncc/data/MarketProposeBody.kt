/*
 * Serializable market proposal body: only type is required, and the counter fields and message
 * default to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable data class MarketProposeBody(
    val type: String, val counterSourceKind: String? = null,
    val counterSourceId: String? = null, val counterCompensoNet: Double? = null, val message: String? = null,
)
