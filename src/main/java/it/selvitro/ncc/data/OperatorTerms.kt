/*
 * Serializable operator terms: hours and percentage are plain Ints, and the night-surcharge start
 * and end stay unparsed strings.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatorTerms(
    val autoAcceptHours: Int,
    val cancellationFreeHours: Int,
    val nightSurchargePct: Int,
    val nightSurchargeStart: String,
    val nightSurchargeEnd: String,
)
