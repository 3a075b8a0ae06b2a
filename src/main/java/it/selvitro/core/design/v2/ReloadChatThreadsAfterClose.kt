package it.selvitro.core.design.v2

import androidx.compose.runtime.MutableState
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.chat.loadChatThreads
import it.selvitro.core.model.ChatThreadsResponse
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched after a thread is closed to reload the thread list.
internal fun reloadChatThreadsAfterClose(
    client: ChatClient,
    errorText: (Throwable) -> String,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    loadChatThreads(client, data, errorMessage, isLoading, errorText)
}
