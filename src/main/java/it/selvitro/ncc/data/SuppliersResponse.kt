/*
 * Serializable wrapper whose required suppliers field holds a list of SupplierCard entries.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SuppliersResponse(
    val suppliers: List<SupplierCard>
)
