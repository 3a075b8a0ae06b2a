/*
 * Serializable request body of zone strings; EncodeDefault writes section even when left at its
 * default.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class SaveZonesBody(
    val zones: List<String>,
    @EncodeDefault val section: String = "zones",
)
