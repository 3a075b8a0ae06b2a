package it.selvitro.core.model

import kotlinx.serialization.Serializable

// -- Chat / messaggi diretti ---------------------------------------------

/** Riga dell'inbox chat. */
@Serializable
data class ChatThreadCard(
    val id: String,
    val kind: String,
    val title: String,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val unread: Boolean,
    val closed: Boolean = false,
)
