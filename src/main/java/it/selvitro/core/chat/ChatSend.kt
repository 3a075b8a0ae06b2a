package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatContactCard
import it.selvitro.core.model.ChatSendBody
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The one send behind every chat screen: sends the trimmed [draft] into [threadId], or to [contact]
 * while there is no thread yet, then runs [onSent] with the thread id the server answers with. An
 * empty draft, a closed thread or a send already running sends nothing; a failure goes to
 * [errorMessage] through [errorText].
 */
fun sendChatMessage(
    scope: CoroutineScope,
    client: ChatClient,
    draft: String,
    threadId: String,
    contact: ChatContactCard?,
    closed: Boolean,
    sending: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    errorText: (Throwable) -> String,
    onSent: suspend (threadId: String) -> Unit,
) {
    val text = draft.trim()
    if (text.isEmpty() || sending.value || closed) return
    sending.value = true
    scope.launch {
        try {
            val sent = client.send(
                if (threadId.isNotEmpty() || contact == null) ChatSendBody(threadId = threadId, body = text)
                else ChatSendBody(kind = contact.kind, operatorId = contact.operatorId, driverId = contact.driverId, body = text),
            )
            errorMessage.value = null
            onSent(sent.threadId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage.value = errorText(e)
        } finally {
            sending.value = false
        }
    }
}
