/*
 * Serializable market publish body: sourceId is required, while sourceKind, compensoNet and notes
 * default to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable data class MarketPublishBody(
    val sourceKind: String? = null, val sourceId: String,
    val compensoNet: Double? = null, val notes: String? = null,
)
