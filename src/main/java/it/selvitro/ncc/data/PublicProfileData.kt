package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Profilo pubblico del conducente (GET api/driver-app/profile): gli stessi campi del PATCH. */
@Serializable
data class PublicProfileData(
    val businessName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val bio: String? = null,
    val avatarUrl: String? = null,
    val vatNumber: String? = null,
    val companyCity: String? = null,
    val nccAuthNumber: String? = null,
    val nccAuthExpiry: String? = null,
    val licenseNumber: String? = null,
    val licenseExpiry: String? = null,
    val insuranceExpiry: String? = null,
)
