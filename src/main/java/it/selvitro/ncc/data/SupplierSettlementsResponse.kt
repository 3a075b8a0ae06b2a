/*
 * Wraps SettlementRow entries; an absent settlements field decodes to an empty list.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SupplierSettlementsResponse(
    val settlements: List<SettlementRow> = emptyList(),
)
