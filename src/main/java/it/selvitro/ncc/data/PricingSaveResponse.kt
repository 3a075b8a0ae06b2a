/*
 * Serializable result of saving pricing; status and warnings default to null when omitted.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class PricingSaveResponse(
    val ok: Boolean,
    val status: String? = null,
    val warnings: List<String>? = null,
)
