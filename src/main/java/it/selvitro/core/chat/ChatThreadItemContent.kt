/*
 * Renders chat messages as bubbles in a lazy list: chatThreadMessages adds one item per message,
 * and Bubble places and colours each one by whether the message is mine.
 */
package it.selvitro.core.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ChatMessageCard

// One bubble per message; key and content type keep the items() defaults.
internal fun LazyListScope.chatThreadMessages(messages: List<ChatMessageCard>) {
    items(messages) { message ->
        Bubble(message)
    }
}

/** One chat message: mine on the right in azure, the other side's on the left on a card. */
@Composable
fun Bubble(message: ChatMessageCard, modifier: Modifier = Modifier) {
    // The full-width Box picks the side, and the inner column then caps the bubble at 80% of that
    // width.
    Box(modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // wrapContentWidth lets short messages shrink to fit their text while staying against the
        // same edge as the Box alignment.
        Column(
            Modifier
                .fillMaxWidth(0.8f)
                .wrapContentWidth(if (message.mine) Alignment.End else Alignment.Start)
                .background(if (message.mine) BkColor.azure else BkColor.card, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The sender name shows only on the other side's messages.
            if (!message.mine) Text(message.senderName, color = BkColor.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // On my bubbles the text takes the card colour, which is the background of the other
            // side's bubbles.
            Text(message.body, color = if (message.mine) BkColor.card else BkColor.ink, fontSize = 14.sp)
        }
    }
}
