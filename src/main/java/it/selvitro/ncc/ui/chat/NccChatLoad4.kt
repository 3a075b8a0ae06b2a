/*
 * Wraps a chat-thread load as a suspend function that takes a CoroutineScope, which matches a
 * block with a CoroutineScope receiver, so builders such as launch can accept it.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.chat.loadChatThreads
import it.selvitro.core.model.ChatThreadsResponse
import kotlinx.coroutines.CoroutineScope

internal class NccChatLoad4(
    private val client: ChatClient,
    private val data: MutableState<ChatThreadsResponse?>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, and the load runs in the caller's coroutine.
     */
    override operator suspend fun invoke(scope: CoroutineScope) {
        loadChatThreads(client, data, errorMessage, isLoading)
    }
}
