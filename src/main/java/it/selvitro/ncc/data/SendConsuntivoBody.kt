/*
 * Serializable request body carrying filter and month, with email optional and null by default.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SendConsuntivoBody(val filter: String, val month: String, val email: String? = null)
