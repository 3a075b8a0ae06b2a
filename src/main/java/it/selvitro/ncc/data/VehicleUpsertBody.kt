/*
 * Holds one vehicle's fields as a serializable body; the year, insurance and expiry fields are
 * optional.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding accepts input that omits them.
 */
@Serializable
data class VehicleUpsertBody(
    val name: String,
    val plate: String,
    val vehicleType: String,
    val seats: Int,
    val status: String,
    val year: Int? = null,
    val insurancePolicyNumber: String? = null,
    val insuranceExpiry: String? = null,
    val bolloExpiry: String? = null,
    val revisioneExpiry: String? = null,
)
