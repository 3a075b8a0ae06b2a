/*
 * Serializable wrapper holding an optional TrainPosition, which is null when the payload omits it.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class TrainPositionResponse(
    val position: TrainPosition? = null
)
