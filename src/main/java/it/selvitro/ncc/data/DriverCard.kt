/*
 * Immutable serializable record whose fields are all strings, with only phone optional.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Input that omits phone decodes to null, and every other field must be present.
 */
@Serializable
data class DriverCard(
    val id: String,
    val name: String,
    val phone: String? = null,
    val role: String,
    val status: String
)
