/*
 * Serializable request body with one optional status string that defaults to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class StatusRequestBody(val status: String? = null)
