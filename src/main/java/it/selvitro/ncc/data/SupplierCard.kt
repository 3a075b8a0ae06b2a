/*
 * Immutable serializable value pairing an id with a name.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both keys.
 */
@Serializable
data class SupplierCard(
    val id:   String,
    val name: String
)
