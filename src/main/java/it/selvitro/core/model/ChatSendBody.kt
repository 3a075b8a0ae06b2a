/*
 * Serializable payload for sending a chat message; only body is required, and the other fields
 * default to null when absent.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendBody(
    val threadId: String? = null,
    val kind: String? = null,
    val operatorId: String? = null,
    val driverId: String? = null,
    val body: String
)
