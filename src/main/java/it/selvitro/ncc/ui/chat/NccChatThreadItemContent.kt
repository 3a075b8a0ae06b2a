/*
 * Renders each indexed message card of a lazy list as a bubble.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.core.model.ChatMessageCard
import it.selvitro.ncc.design.NccLayoutClass

/**
 * Any entry in items that is not a message card makes the cast throw.
 */
@Suppress("FunctionName")
internal fun NccChatThreadItemContent(items: List<Any?>, layout: NccLayoutClass) =
    @Composable { _: LazyItemScope, index: Int ->
        val card = items[index] as ChatMessageCard
        Bubble(card, layout)
    }
