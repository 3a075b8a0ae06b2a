package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccTextStyle

/**
 * Emits the reply header, optional date and reply text as separate children, so the caller's
 * column spacing (8dp inside InnerBox) separates them. `text` is both shown and used to prefill
 * edits.
 */
@Composable
private fun ColumnScope.reviewRowContent(
    card: ReviewCard,
    text: String,
    nlc: NccLayoutClass,
    replyDraft: MutableState<String>,
    replySheetOpen: MutableState<Boolean>,
    replyError: MutableState<String?>,
) {
    // The owner's own reply — inset azure panel.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) takes the free width, pushing the edit control to the row's end.
        NccText(
            "La tua risposta",
            modifier = Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc) + 1, FontWeight.Bold, BkColor.Ink),
        )
        // The heading always shows; only the edit control depends on canReply.
        if (card.canReply) {
            Row(
                modifier = Modifier.clickable(
                    role = Role.Button,
                    onClick = {
                        // Edit: prefill the draft with the current reply,
                        // clear any error and open the reply sheet.
                        replyDraft.value = text
                        replyError.value = null
                        replySheetOpen.value = true
                    },
                ),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description: the clickable row merges its children, so "Modifica" labels the
                // button.
                Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(15.dp), tint = BkColor.Azure)
                NccText(
                    "Modifica",
                    style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.Azure),
                )
            }
        }
    }
    // The date line is left out entirely when reviewDateLabel returns null.
    reviewDateLabel(card.replyAt)?.let {
        NccText(it, style = nccFont(NccFont.Style.Caption, BkColor.Muted))
    }
    NccText(
        text,
        style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc) + 1, color = BkColor.Ink),
    )
}

@Composable
private fun InnerBox(content: @Composable ColumnScope.() -> Unit) {
    // Fill and border use the same shape so their corners match; padding comes last so the tint
    // covers it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.Azure.copy(alpha = 0.05f), RoundedCornerShape(NccRadius.Tile))
            .border(1.dp, BkColor.Azure.copy(alpha = 0.18f), RoundedCornerShape(NccRadius.Tile))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
