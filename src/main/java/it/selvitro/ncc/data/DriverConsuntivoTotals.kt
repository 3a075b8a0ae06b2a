/*
 * Serializable driver totals: four amounts, plus net and base price as DriverPartialTotal values,
 * each required when decoding.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverConsuntivoTotals(
    val price: Double, val balanceDue: Double, val balanceCollected: Double,
    val commissioni: Double,
    val priceNet: DriverPartialTotal, val basePrice: DriverPartialTotal
)
