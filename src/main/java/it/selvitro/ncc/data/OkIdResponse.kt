/*
 * Serializable ok flag plus id; neither field has a default, so decoding fails unless both keys
 * are present.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OkIdResponse(
    val ok: Boolean,
    val id: String,
)
