/*
 * Packages one chat send as a no-argument callback: ThreadScreenSendAction holds the draft, scope,
 * client, target, strings and the screen's mutable states, and each call forwards them to
 * threadScreenDoSend. That function hands sendChatMessage the draft, resolved thread id and
 * contact along with the sending and error states. Its success callback clears the draft, adopts a
 * new thread id and refreshes the title, messages and closed flag. Because these states are shared
 * with the screen, the screen sees each update.
 */
package it.selvitro.core.design.v2

import it.selvitro.core.chat.ChatClient
import it.selvitro.core.model.ChatMessageCard
import androidx.compose.runtime.MutableState
import it.selvitro.core.chat.sendChatMessage
import kotlinx.coroutines.CoroutineScope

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
     * The draft is fixed at construction, so a changed draft needs a new instance.
     */
    override fun invoke() {
        threadScreenDoSend(
            draft, scope, sending, client, target, onThreadCreated, onDraftChange,
            strings, errorText, threadId, title, messages, closed, errorMessage,
        )
    }
}

/**
 * Sends the trimmed [draft] to the open thread, or to the contact when no thread exists yet; a
 * new thread id is kept and reported through [onThreadCreated]. The thread is then reloaded. A
 * failed send keeps the draft and shows [NccChatStrings.sendFailed].
 */
@Suppress("UNUSED_PARAMETER")
private fun threadScreenDoSend(
    draft: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    client: ChatClient,
    target: NccChatTarget,
    onThreadCreated: (String) -> Unit,
    onDraftChange: (String) -> Unit,
    strings: NccChatStrings,
    errorText: (Throwable) -> String,
    threadId: MutableState<String>,
    title: MutableState<String>,
    messages: MutableState<List<ChatMessageCard>>,
    closed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // The thread id falls back from the stored id to the target's thread id, then to an empty
    // string; a contact is passed only for a Contact target.
    sendChatMessage(
        scope, client, draft, threadId.value.ifEmpty { (target as? NccChatTarget.Thread)?.id.orEmpty() },
        (target as? NccChatTarget.Contact)?.contact, closed.value, sending, errorMessage, { strings.sendFailed },
    ) { id ->
        onDraftChange("")
        // Only a changed id is stored and reported, so repeat sends to one thread call
        // onThreadCreated once.
        if (threadId.value != id) {
            threadId.value = id
            onThreadCreated(id)
        }
        // Title, messages and closed flag are replaced from the reloaded thread rather than built
        // locally.
        val thread = client.loadMessages(id)
        title.value = thread.title
        messages.value = thread.messages
        closed.value = thread.closed
    }
}
