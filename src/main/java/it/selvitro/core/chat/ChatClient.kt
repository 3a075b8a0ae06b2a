package it.selvitro.core.chat

import it.selvitro.core.model.ChatMessagesResponse
import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatSendResponse
import it.selvitro.core.model.ChatThreadsResponse

/**
 * Bundles the three chat calls as suspend lambdas, so callers can supply any backend or a test
 * fake.
 */
class ChatClient(
    val listThreads: suspend () -> ChatThreadsResponse,
    val loadMessages: suspend (String) -> ChatMessagesResponse,
    val send: suspend (ChatSendBody) -> ChatSendResponse,
)
