/*
 * Holds a serializable profile whose expiry dates are stored as strings and read back as
 * epoch-millisecond values through computed getters.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileData(
    val businessName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val nccAuthNumber: String? = null,
    val nccAuthExpiry: String? = null,   // stored as ISO string
    val licenseNumber: String? = null,
    val licenseExpiry: String? = null,
    val insuranceExpiry: String? = null
) {
    /**
     * Each getter reparses on every read and yields null when its string is null; having no
     * backing field, these values are left out of serialization.
     */
    val nccAuthExpiryValue: Long? get() = nccAuthExpiry?.let { parseIsoToEpochMillis(it) }
    val licenseExpiryValue: Long? get() = licenseExpiry?.let { parseIsoToEpochMillis(it) }
    val insuranceExpiryValue: Long? get() = insuranceExpiry?.let { parseIsoToEpochMillis(it) }
}
