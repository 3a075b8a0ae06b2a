/*
 * Holds one year's totals as an immutable value; fields are neither checked nor derived.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Generates a serializer covering all six constructor properties.
 */
@Serializable
data class AccountingYearSummary(
    val year: String,
    val count: Int,
    val prezzo: Double,
    val incassato: Double,
    val commissioni: Double,
    val daIncassare: Double,
)
