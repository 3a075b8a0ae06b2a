/*
 * Sends a row's trimmed draft on a new coroutine and updates the sending, error, draft and editing
 * state around the submit call, based on the string that onSubmit returns.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun reviewRowSend(
    scope: CoroutineScope,
    draft: MutableState<String>,
    onSubmit: suspend (String) -> String,
    isSending: MutableState<Boolean>,
    sendError: MutableState<String>,
    isEditing: MutableState<Boolean>,
) {
    scope.launch {
        val message = draft.value.trim()
        // A draft that is empty after trimming does nothing: no state changes and onSubmit is not
        // called.
        if (message.isEmpty()) return@launch
        isSending.value = true
        // Clears any earlier error before the new attempt.
        sendError.value = ""
        val errorMessage = onSubmit(message)
        // A non-blank result is shown as the error, and the draft and editing mode are kept.
        if (errorMessage.isNotBlank()) {
            sendError.value = errorMessage
            isSending.value = false
            return@launch
        }
        // A blank result counts as success: the draft is cleared and editing ends.
        draft.value = ""
        isSending.value = false
        isEditing.value = false
    }
}

internal class ReviewRowSendAction(
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val onSubmit: suspend (String) -> String,
    private val isSending: MutableState<Boolean>,
    private val sendError: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call launches another coroutine, and nothing here checks isSending first.
     */
    override fun invoke() = reviewRowSend(scope, draft, onSubmit, isSending, sendError, isEditing)
}
