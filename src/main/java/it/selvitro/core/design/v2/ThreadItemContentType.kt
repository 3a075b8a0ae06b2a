/*
 * Adapts a per-message content type function to the index-based form lazy lists take.
 */
package it.selvitro.core.design.v2

import it.selvitro.core.model.ChatMessageCard

private class ThreadItemContentType(
    private val contentType: (ChatMessageCard) -> Any?,
    private val items: List<ChatMessageCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
