/*
 * Serializable chat payload pairing a title with message cards; closed falls back to false when
 * missing from input.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessagesResponse(
    val title: String,
    val messages: List<ChatMessageCard>,
    val closed: Boolean = false,
)
