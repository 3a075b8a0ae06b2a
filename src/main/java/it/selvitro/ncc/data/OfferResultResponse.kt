/*
 * Serializable result with ok, error and message; each defaults to null, so absent JSON keys still
 * decode.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OfferResultResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val message: String? = null,
)
