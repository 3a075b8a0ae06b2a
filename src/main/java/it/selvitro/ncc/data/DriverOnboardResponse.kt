/*
 * Serializable onboarding reply; every field defaults to null, so missing keys still decode.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable data class DriverOnboardResponse(
    val ok: Boolean? = null,
    val approved: Boolean? = null,
    val submission_id: String? = null,
)
