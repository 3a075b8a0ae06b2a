/*
 * Serializable record of one chat message holding its id, sender, sender name, body, createdAt
 * text and mine flag.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageCard(
    val id: String,
    val sender: String,
    val senderName: String,
    val body: String,
    val createdAt: String,
    val mine: Boolean,
)
