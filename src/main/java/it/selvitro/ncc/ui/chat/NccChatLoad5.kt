/*
 * Exposes a chat-thread load as a parameterless suspend function that holds the client and the
 * three result states it writes to.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.chat.loadChatThreads
import it.selvitro.core.model.ChatThreadsResponse

internal class NccChatLoad5(
    private val client: ChatClient,
    private val data: MutableState<ChatThreadsResponse?>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
) : suspend () -> Unit {
    /**
     * Every call repeats the full load, and nothing is cached between calls.
     */
    override operator suspend fun invoke() {
        loadChatThreads(client, data, errorMessage, isLoading)
    }
}
