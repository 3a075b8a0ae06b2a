/*
 * Serializable record pairing a phase name with an optional timestamp string.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * When input omits at, decoding leaves it null through the default.
 */
@Serializable
data class RideLiveDone(
    val phase: String,
    val at: String? = null,
)
