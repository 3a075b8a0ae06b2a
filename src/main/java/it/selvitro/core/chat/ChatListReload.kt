/*
 * Reloads the thread list through loadChatThreads, so data, errorMessage and isLoading follow its
 * success, failure and cancellation rules.
 */
package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse

suspend fun chatListReload(
    client: ChatClient,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    loadChatThreads(client, data, errorMessage, isLoading)
}
