package it.selvitro.core.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import it.selvitro.core.model.ChatMessageCard

// One bubble per message; key and content type keep the items() defaults.
internal fun LazyListScope.chatThreadMessages(messages: List<ChatMessageCard>) {
    // Items are keyed by position, so inserting or removing messages can shift state between
    // bubbles.
    items(messages) { message ->
        Bubble(message)
    }
}
