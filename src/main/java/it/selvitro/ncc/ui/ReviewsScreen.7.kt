package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.CoroutineScope

// Reply editor of a review row: title with character counter, the reply field,
// its error message and the reply actions.
@Composable
private fun reviewRowContent(
    nlc: NccLayoutClass,
    state: MutableState<String>,
    card1: ReviewCard,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<String?>,
    scope: CoroutineScope,
    function: Function2<*, *, *>,
    innerBox: ColumnScope
) {
    // One unit: it raises the title 1 above Meta size and sets the field border width.
    val f = 1f
    Row(verticalAlignment = Alignment.CenterVertically) {
        val s = if (isReplyEditorOpen(state1) && card1.reply != null) "Modifica risposta" else "Rispondi pubblicamente"
        val size = NccFont.size(NccFont.Style.Meta, nlc)
        NccText(
            s, Modifier.weight(1f),
            style = nccTextStyle(size + f, FontWeight.Bold, BkColor.ink)
        )
        // The counter turns danger only for text that is non-empty but under 2 characters once
        // trimmed: " a " counts 3 yet shows red, while an empty field stays faint.
        NccText(
            replyText(state).length.toString() + "/1000",
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Caption, nlc), FontWeight.SemiBold,
                if (replyText(state).trim().length < 2 && replyText(state).length > 0) BkColor.danger else BkColor.faint
            )
        )
    }
    val f1 = 10f
    val shape = RoundedCornerShape(f1.dp)
    val s1 = replyText(state)
    val z = !isSending(state2)
    val style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), color = BkColor.ink)
    val color = SolidColor(BkColor.azure)
    val modifier3 = Modifier.fillMaxWidth().heightIn(min = 84.dp)
    val modifier4 = modifier3.background(Color.White, shape).border(f.dp, BkColor.line2, shape)
    val modifier5 = modifier4.padding(12.dp, f1.dp)
    // Input is cut to 1000 characters, which keeps the "/1000" counter from exceeding its limit; a
    // 1200-character paste keeps the first 1000. Editing is disabled while a send is in progress.
    BasicTextField(
        s1, { s4: String -> setReplyText(state, s4.take(1000)) }, modifier5, z,
        textStyle = style, cursorBrush = color
    )
    val s2 = replyError(state3)
    if (s2 != null) {
        NccText(
            s2,
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.danger)
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel appears only when editing an existing reply, the same condition that picks the
        // "Modifica risposta" title. It closes the editor and clears any error.
        if (isReplyEditorOpen(state1) && card1.reply != null) {
            NccText(
                "Annulla",
                Modifier.clickable(role = Role.Button) {
                    setReplyEditorOpen(state1, false)
                    setReplyError(state3, null)
                }.padding(vertical = 8.dp),
                style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), FontWeight.SemiBold, BkColor.azure)
            )
        }
        Spacer(Modifier.weight(1f))
        val s3 = reviewReplyButtonTitle(card1.reply)
        // The callback is rebuilt only when state, scope, function or state1 change, not on every
        // recomposition.
        val onSend = remember(state, scope, function, state1) {
            ReviewEditorCallback(scope, state, function, state2, state3, state1)
        }
        // Sending is allowed only for text that passes reviewReplyValid and while no send is
        // running; the same flag drives the button's busy state.
        NccButton(
            s3, onSend, NccButtonStyle.Azure,
            Modifier.widthIn(max = nlc.pick(220.dp, 240.dp, 260.dp)),
            Icons.AutoMirrored.Filled.Send,
            isSending(state2),
            reviewReplyValid(replyText(state)) && !isSending(state2)
        )
    }
}
