package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse

suspend fun chatListRefresh(
    client: ChatClient,
    isRefreshing: MutableState<Boolean>,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    // The flag is set before loading and cleared after, even if loading throws.
    isRefreshing.value = true
    try {
        loadChatThreads(client, data, errorMessage, isLoading)
    } finally {
        isRefreshing.value = false
    }
}
