/*
 * Serializable upload reply pairing an ok flag with a url string.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadResponse(val ok: Boolean, val url: String)
