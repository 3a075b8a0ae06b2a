/*
 * Serializable reply whose ok and sentTo take their defaults when absent from decoded input.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SendConsuntivoResponse(val ok: Boolean = false, val sentTo: String = "")
