/*
 * Serializable wrapper whose required suppliers field holds a list of SupplierFull entries.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SuppliersFullResponse(
    val suppliers: List<SupplierFull>
)
