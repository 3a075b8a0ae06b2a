/*
 * Serializable record pairing a Double sum with two integer counts, withValue and outOf.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverPartialTotal(
    val sum: Double,
    val withValue: Int,
    val outOf: Int,
)
