package it.selvitro.ncc.ui.chat

// Default item key provider: no key for any item.
object NccChatThreadItemsDefault : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, whatever item is passed.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
