/*
 * Renders one review as a card with the author's avatar and name, the rating, a relative time, the
 * review text, and either the existing reply or a button to start one. The reply editor's open
 * flag and draft are keyed on the review's id and reply, so passing in a different review or a
 * changed reply closes the editor and empties the draft. The Rispondi and Modifica buttons open
 * the editor, the Invia button calls send(), and send() runs onSubmit in a coroutine, then either
 * closes the editor or shows the returned error.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.design.LocalNccColors
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonVariant
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccShapes
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.nccLayout
import kotlinx.coroutines.launch

/**
 * A single review with its optional reply and an inline reply/edit editor.
 * [onSubmit] sends the reply; a null result means success and closes the editor,
 * a non-null result is shown inline as the send error.
 */
@Composable
private fun ReviewRow(review: ReviewCard, onSubmit: suspend (String) -> String?) {
    val layout = nccLayout()
    val scope = rememberCoroutineScope()
    // Because of the keys, any change to review.id or review.reply recreates this state as false,
    // and the draft below as an empty string.
    var isEditing by remember(review.id, review.reply) { mutableStateOf(false) }
    var draft by remember(review.id, review.reply) { mutableStateOf("") }
    // These two flags have no keys, so they survive a change of review; sendError is cleared only
    // when the next send starts, not by Annulla.
    var isSending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }

    // Sends the draft only if it is a valid reply; the result decides whether the editor closes.
    fun send() {
        // This repeats the send button's enabled test, so a draft that fails reviewReplyValid
        // never reaches onSubmit.
        if (!reviewReplyValid(draft)) return
        // The coroutine belongs to the row's composition scope, so it is cancelled if the row
        // leaves composition.
        scope.launch {
            isSending = true
            sendError = null
            val err = onSubmit(draft)
            // For example, if onSubmit returns null the editor closes; if it returns "Errore", the
            // editor stays open with the draft intact and that text appears in red under the
            // field.
            if (err == null) isEditing = false else sendError = err
            isSending = false
        }
    }

    // The reply editor sits in an inner box nested inside the review card.
    val editor: @Composable () -> Unit = {
        InnerBox {
            NccTextField(
                value = draft,
                onValueChange = { draft = it },
                multiline = true,
                layout = layout,
                label = "Risposta",
                placeholder = "Scrivi una risposta…",
            )
            // The `!!` below relies on this null check of the same state.
            if (sendError != null) {
                Text(
                    text = sendError!!,
                    color = LocalNccColors.current.danger,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Annulla only hides the editor and leaves draft as it is, so pressing Rispondi
                // again reopens it with the previous text.
                NccButton(
                    modifier = Modifier.weight(1f),
                    label = "Annulla", onClick = { isEditing = false }, layout = layout,
                    variant = NccButtonVariant.SECONDARY, enabled = !isSending,
                )
                // The send button keeps its width and shows a spinner while in flight.
                NccButton(
                    modifier = Modifier.weight(1f),
                    label = "Invia", layout = layout,
                    isLoading = isSending,
                    enabled = reviewReplyValid(draft),
                    onClick = { send() },
                )
            }
        }
    }

    NccCard(padding = NccDims.cardPadding(layout)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The avatar is 40 dp in the EXPANDED layout and 36 dp in every other layout class.
            NccAvatar(fullName = review.authorFullName, size = if (layout == NccLayoutClass.EXPANDED) 40.dp else 36.dp)
            // The weighted column takes the leftover width, which pushes the rating to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = review.authorFullName,
                    style = MaterialTheme.typography.titleSmall,
                    color = LocalNccColors.current.text1,
                )
            }
            // For a rating of 4 this shows statusEmoji(4), two spaces, then "4".
            Text(
                text = statusEmoji(review.rating) + "  " + review.rating,
                style = MaterialTheme.typography.labelMedium,
                color = LocalNccColors.current.primaryHover,
            )
        }
        Text(
            text = relativeTime(review.datetime),
            style = MaterialTheme.typography.bodySmall,
            color = LocalNccColors.current.text3,
        )
        Text(
            text = review.text,
            style = MaterialTheme.typography.bodyMedium,
            color = LocalNccColors.current.text2,
        )
        val reply = review.reply
        if (reply != null) {
            Column(
                Modifier.fillMaxWidth().clip(NccShapes.xs)
                    .background(LocalNccColors.current.bg).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "Risposta",
                    style = MaterialTheme.typography.labelSmall,
                    color = LocalNccColors.current.text2,
                )
                Text(
                    text = reply,
                    style = MaterialTheme.typography.bodyMedium,
                    color = LocalNccColors.current.text2,
                )
                // Modifica risposta first loads the saved reply into draft, replacing any unsent
                // text, and then opens the editor.
                NccButton(
                    label = "Modifica risposta", onClick = { draft = reply;
                    isEditing = true },
                    layout = layout, variant = NccButtonVariant.SECONDARY,
                )
            }
        } else {
            NccButton(
                label = "Rispondi", onClick = { isEditing = true }, layout = layout,
                variant = NccButtonVariant.SECONDARY,
            )
        }
        // The editor is added at the bottom of the card, below the reply block or the Rispondi
        // button.
        if (isEditing) editor()
    }
}
