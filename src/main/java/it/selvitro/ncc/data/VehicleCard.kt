/*
 * Holds one vehicle's details and document expiry data as a kotlinx-serializable value.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, but id, name, vehicleType, seats and
 * status must be present or decoding fails.
 */
@Serializable
data class VehicleCard(
    val id: String,
    val name: String,
    val plate: String? = null,
    val vehicleType: String,
    val seats: Int,
    val status: String,
    val year: Int? = null,
    val photoUrl: String? = null,
    val insurancePolicyNumber: String? = null,
    val insuranceExpiry: String? = null,
    val bolloExpiry: String? = null,
    val revisioneExpiry: String? = null,
    val photos: List<VehiclePhoto> = emptyList()
)
