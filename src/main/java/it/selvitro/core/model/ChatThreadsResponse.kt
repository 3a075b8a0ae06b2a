package it.selvitro.core.model

import kotlinx.serialization.Serializable

/** Discussioni e contatti della chat. */
@Serializable
data class ChatThreadsResponse(
    val threads: List<ChatThreadCard>,
    val contacts: List<ChatContactCard>,
)
