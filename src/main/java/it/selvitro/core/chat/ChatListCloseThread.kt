/*
 * Refreshes the thread list by calling loadChatThreads with the same state holders and adds no
 * extra steps.
 */
package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse

suspend fun chatListCloseThread(
    client: ChatClient,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    loadChatThreads(client, data, errorMessage, isLoading)
}
