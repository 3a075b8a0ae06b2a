/*
 * Renders the chat message at a list position as a bubble inside a lazy list item.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.core.chat.Bubble
import it.selvitro.core.model.ChatMessageCard

@Composable
private fun LazyItemScope.ThreadItemContent(
    items: List<ChatMessageCard>,
    index: Int,
) {
    Bubble(items[index])
}
