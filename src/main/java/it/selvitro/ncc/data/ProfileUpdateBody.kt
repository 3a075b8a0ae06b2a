package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** PATCH /api/driver-app/profile — dati aziendali, autorizzazioni e contatti del conducente. */
@Serializable
data class ProfileUpdateBody(
    val businessName: String,
    val vatNumber: String,
    val companyCity: String,
    val nccAuthNumber: String,
    val nccAuthExpiry: String,
    val licenseNumber: String,
    val licenseExpiry: String,
    val insuranceExpiry: String,
    val phone: String? = null,
    val bio: String? = null,
    val avatarUrl: String? = null,
    val email: String? = null,
)
