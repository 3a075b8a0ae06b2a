package it.selvitro.core.design.v2

import it.selvitro.core.chat.ChatClient
import it.selvitro.core.model.ChatMessageCard
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one send needs so the thread screen can pass it as a plain click handler.
 */
private class ThreadScreenSendAction(
    private val draft: String,
    private val scope: CoroutineScope,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val client: ChatClient,
    private val target: NccChatTarget,
    private val onThreadCreated: (String) -> Unit,
    private val onDraftChange: (String) -> Unit,
    private val strings: NccChatStrings,
    private val errorText: (Throwable) -> String,
    private val threadId: androidx.compose.runtime.MutableState<String>,
    private val title: androidx.compose.runtime.MutableState<String>,
    private val messages: androidx.compose.runtime.MutableState<List<ChatMessageCard>>,
    private val closed: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * All work happens in threadScreenDoSend with these captured values; the draft is the one
     * given when this action was built, not any later edit.
     */
    override fun invoke() {
        threadScreenDoSend(
            draft, scope, sending, client, target, onThreadCreated, onDraftChange,
            strings, errorText, threadId, title, messages, closed, errorMessage,
        )
    }
}
