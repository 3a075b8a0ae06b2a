package it.selvitro.core.chat

import it.selvitro.core.model.ChatContactCard

/** What to open in the chat: an existing thread by id, or a contact. */
sealed interface ChatOpenTarget {
    /**
     * A thread is opened by its string id; a contact carries the whole card.
     */
    data class Thread(val id: String) : ChatOpenTarget
    data class Contact(val contact: ChatContactCard) : ChatOpenTarget
}
