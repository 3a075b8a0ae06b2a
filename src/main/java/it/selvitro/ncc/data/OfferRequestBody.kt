/*
 * Serializable request body in which every field defaults to null, so a caller may leave any of
 * them unset.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OfferRequestBody(
    val net: Double? = null,
    val vehicleType: String? = null,
    val vehicleId: String? = null,
)
