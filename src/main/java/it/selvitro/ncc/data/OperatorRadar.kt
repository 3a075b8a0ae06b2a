/*
 * Serializable radar settings; only baseSlug may be missing and then decodes as null, while
 * enabled and bufferMin are required.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatorRadar(
    val enabled: Boolean,
    val baseSlug: String? = null,
    val bufferMin: Int,
)
