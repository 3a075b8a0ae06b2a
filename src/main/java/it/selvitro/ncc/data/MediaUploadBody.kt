/*
 * Serializable request body carrying one image as a Base64-encoded string.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadBody(val imageBase64: String)
