package it.selvitro.core.design.v2

import it.selvitro.core.model.ChatContactCard

/**
 * Destinazione da aprire nella chat.
 */
sealed interface NccChatTarget {
    /** Conversazione identificata dal suo id. */
    data class Thread(val id: String) : NccChatTarget

    /** Conversazione con un contatto. */
    data class Contact(val contact: ChatContactCard) : NccChatTarget
}
