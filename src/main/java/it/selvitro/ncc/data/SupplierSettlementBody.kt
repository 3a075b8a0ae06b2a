/*
 * Serializable settlement payload for one counterpart; note and settledOn default to null when not
 * given.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SupplierSettlementBody(
    val counterpartKey: String,
    val counterpartName: String,
    val direction: String,
    val amount: Double,
    val note: String? = null,
    val settledOn: String? = null,
)
