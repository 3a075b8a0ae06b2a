/*
 * Reloads a chat thread, then fires an optional callback only once, because a shared flag state
 * stops later invocations from firing it again.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.model.ChatMessageCard

internal class NccChatThreadFirstLoad(
    private val onFirstLoad: (suspend () -> Unit)?,
    private val client: ChatClient,
    private val threadId: MutableState<String>,
    private val title: MutableState<String?>,
    private val messages: MutableState<List<ChatMessageCard?>?>,
    private val closed: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val didNotifyFirstLoad: MutableState<Boolean>,
) : suspend () -> Unit {
    override operator suspend fun invoke() {
        // If the reload throws, the flag stays unset, so a later call can still notify.
        nccChatThreadReload(client, threadId, title, messages, closed, errorMessage)
        if (this.onFirstLoad != null && !didNotifyFirstLoad.value) {
            // The flag is set before the callback runs, so a callback that throws is not retried.
            didNotifyFirstLoad.value = true
            this.onFirstLoad.invoke()
        }
    }
}
