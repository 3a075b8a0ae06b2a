package it.selvitro.ncc.ui

import it.selvitro.ncc.data.ProfileUpdateBody
import it.selvitro.ncc.data.ReviewsSummary
import java.util.Locale

/**
 * Blank expiry dates are sent as empty strings, while blank phone, bio or email become null;
 * avatarUrl passes through untrimmed.
 */
fun buildPublicProfileBody(
    businessName: String,
    phone: String,
    bio: String,
    avatarUrl: String?,
    email: String?,
    vatNumber: String,
    companyCity: String,
    nccAuthNumber: String,
    nccAuthExpiry: String?,
    licenseNumber: String,
    licenseExpiry: String?,
    insuranceExpiry: String?,
): ProfileUpdateBody = ProfileUpdateBody(
    businessName = businessName.trim(),
    vatNumber = vatNumber.trim(),
    companyCity = companyCity.trim(),
    nccAuthNumber = nccAuthNumber.trim(),
    nccAuthExpiry = nccAuthExpiry?.trim().orEmpty(),
    licenseNumber = licenseNumber.trim(),
    licenseExpiry = licenseExpiry?.trim().orEmpty(),
    insuranceExpiry = insuranceExpiry?.trim().orEmpty(),
    phone = phone.trim().takeIf { it.isNotEmpty() },
    bio = bio.trim().takeIf { it.isNotEmpty() },
    avatarUrl = avatarUrl,
    email = email?.trim()?.takeIf { it.isNotEmpty() },
)

fun reviewsSummaryLabel(summary: ReviewsSummary?): String? {
    if (summary == null) return null
    // A zero or negative total never shows a rating.
    if (summary.total <= 0) return "Nessuna recensione ancora"
    // Locale.ITALY gives a decimal comma with one digit, so a rating of 4.66 shows as "4,7".
    val rating = String.format(Locale.ITALY, "%.1f", summary.rating)
    return "$rating · ${if (summary.total == 1) "1 recensione" else "${summary.total} recensioni"}"
}
