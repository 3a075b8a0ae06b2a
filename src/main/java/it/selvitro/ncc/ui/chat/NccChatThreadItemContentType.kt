/*
 * Turns a per-item content type function into an index-based lookup over items.
 */
package it.selvitro.ncc.ui.chat

@Suppress("FunctionName")
internal fun NccChatThreadItemContentType(contentType: (Any?) -> String, items: List<Any?>) = { index: Int ->
    contentType(items[index])
}
