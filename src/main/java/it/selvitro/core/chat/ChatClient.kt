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

/**
 * The one thread-list loader behind every chat screen: fills [data] on success, [errorMessage]
 * (through [errorText]) on failure, and keeps [isLoading] up while the call runs.
 */
suspend fun loadChatThreads(
    client: ChatClient,
    data: androidx.compose.runtime.MutableState<ChatThreadsResponse?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    errorText: (Throwable) -> String = { it.message ?: "Impossibile caricare le conversazioni." },
) {
    isLoading.value = true
    try {
        data.value = client.listThreads()
        errorMessage.value = null
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = errorText(e)
    } finally {
        isLoading.value = false
    }
}
