/*
 * Starts a chat-thread reload when a Compose disposable effect is disposed, and writes the result
 * into the three shared states passed in.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.chat.loadChatThreads
import it.selvitro.core.model.ChatThreadsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NccChatDisposeEffect(
    private val scope: CoroutineScope,
    private val client: ChatClient,
    private val data: MutableState<ChatThreadsResponse?>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
) : DisposableEffectResult {
    // Reloads the chat threads once the effect leaves the composition.
    override fun dispose() {
        // dispose cannot suspend, so the load is launched on the scope and finishes after dispose
        // has returned.
        scope.launch {
            loadChatThreads(client, data, errorMessage, isLoading)
        }
    }
}
