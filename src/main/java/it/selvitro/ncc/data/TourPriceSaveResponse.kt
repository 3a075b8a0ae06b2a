/*
 * Serializable result with a required ok flag and an optional status string that defaults to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class TourPriceSaveResponse(
    val ok: Boolean,
    val status: String? = null,
)
