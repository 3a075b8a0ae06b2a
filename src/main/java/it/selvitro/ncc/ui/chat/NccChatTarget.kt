package it.selvitro.ncc.ui.chat

import it.selvitro.core.model.ChatContactCard

/** A chat destination: either a contact or an existing thread, identified by a prefixed id. */
internal sealed interface NccChatTarget {
    /**
     * Prefixed with "c:" or "t:" so contact and thread ids never collide.
     */
    val id: String

    /**
     * For a contact with id 42, the id is "c:42".
     */
    data class Contact(val contact: ChatContactCard) : NccChatTarget {
        override val id: String
            get() = "c:${contact.id}"
    }

    /**
     * For thread "abc", the id is "t:abc".
     */
    data class Thread(val threadId: String) : NccChatTarget {
        override val id: String
            get() = "t:$threadId"
    }
}
