/*
 * Serializable holder of three Double amounts, one for each of bk, direct and supplier.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class StatsBySource(
    val bk: Double,
    val direct: Double,
    val supplier: Double,
)
