package it.selvitro.ncc.ui.chat

/** Maps a list index to the item key of the chat thread list. */
@Suppress("FunctionName")
internal fun NccChatThreadItemKey(key: (Any?) -> Any, items: List<Any?>) = { index: Int ->
    key(items[index])
}
