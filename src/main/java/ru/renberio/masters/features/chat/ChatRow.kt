/*
 * Rows of a chat list, each with a string key made of a kind prefix plus a message id or label, so
 * a System and a Message row for the same message id still get distinct keys.
 */
package ru.renberio.masters.features.chat

internal sealed interface ChatRow {
    val key: String

    data class System(val m: ChatMessage) : ChatRow { override val key = "s-${m.id}" }
    /**
     * Two Date rows with the same label get the same key.
     */
    data class Date(val label: String) : ChatRow { override val key = "d-$label" }
    data class Message(
        val m: ChatMessage,
        val tail: Boolean,
        val gap: Boolean,
        val album: List<ChatMessage>? = null,
    ) : ChatRow {
        override val key = "m-${m.id}"
        /** True when [id] is this message or one of its album items. */
        fun contains(id: Int): Boolean =
            m.id == id || (album?.any { it.id == id } == true)
    }
    /** New-messages divider. */
    data object Unread : ChatRow { override val key = "chat-unread-sep" }
    /**
     * This key is constant, so at most one ThreadHead row keeps keys unique within a list.
     */
    data object ThreadHead : ChatRow { override val key = "thread-head" }
    data class Post(val m: ChatMessage) : ChatRow { override val key = "post-${m.id}" }
}
