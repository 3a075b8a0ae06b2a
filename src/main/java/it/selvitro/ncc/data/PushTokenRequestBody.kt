/*
 * Serializable request body that pairs a push token with its platform string.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequestBody(
    val token: String,
    val platform: String,
)
