/*
 * Serializable reply to a chat send, carrying a success flag and thread id; decoding needs both
 * fields.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResponse(
    val ok: Boolean,
    val threadId: String
)
