/*
 * Serializable train status record whose seven fields are all nullable and default to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null, and arrival and check times stay as unparsed strings.
 */
@Serializable
data class TrainStatusResponse(
    val status: String? = null,
    val delayMinutes: Int? = null,
    val estimatedArrival: String? = null,
    val scheduledArrival: String? = null,
    val origin: String? = null,
    val destination: String? = null,
    val checkedAt: String? = null
)
