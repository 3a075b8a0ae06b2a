/*
 * Turns a per-message key function into an index-based key lookup over a fixed list.
 */
package it.selvitro.core.design.v2

import it.selvitro.core.model.ChatMessageCard

private class ThreadItemKey(
    private val key: (ChatMessageCard) -> Any,
    private val items: List<ChatMessageCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
