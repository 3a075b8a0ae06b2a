/*
 * Serializable body of four strings; with no defaults, decoding requires every field.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverUpsertBody(
    val name: String,
    val phone: String,
    val role: String,
    val status: String,
)
