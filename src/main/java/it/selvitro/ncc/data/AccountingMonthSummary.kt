/*
 * Holds serializable accounting totals for one month, identified by its month string.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountingMonthSummary(
    val month: String,
    val label: String,
    val count: Int,
    val prezzo: Double,
    val incassato: Double,
    val commissioni: Double = 0.0,
    val daIncassare: Double,
) {
    /**
     * Computed from month on every read, with no backing field, so kotlinx serialization neither
     * writes nor reads it.
     */
    val id: String
        get() = month
}
