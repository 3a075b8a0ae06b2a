/*
 * Serializable body of optional document fields, each defaulting to null, so a caller can fill in
 * only some of them.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Expiry values are plain strings, and no date format is checked here.
 */
@Serializable
data class DocumentsUpdateBody(
    val nccAuthNumber: String? = null,
    val nccAuthExpiry: String? = null,
    val licenseNumber: String? = null,
    val licenseExpiry: String? = null,
    val insuranceExpiry: String? = null,
)
