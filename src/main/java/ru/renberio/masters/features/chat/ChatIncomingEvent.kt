/*
 * Models each kind of incoming chat event as a closed set, so a `when` over it can cover every
 * case: new, updated or deleted messages, reaction lists, typing and room-read notices.
 */
package ru.renberio.masters.features.chat

sealed interface ChatIncomingEvent {
    data class NewMessage(
        val message: ChatMessage,
    ) : ChatIncomingEvent

    data class Updated(
        val message: ChatMessage,
    ) : ChatIncomingEvent

    /**
     * Carries only the message id, not the message itself.
     */
    data class Deleted(
        val messageId: Int,
    ) : ChatIncomingEvent

    data class Reactions(
        val messageId: Int,
        val reactions: List<MessageReaction>,
    ) : ChatIncomingEvent

    data class Typing(
        val payload: TypingPayload,
    ) : ChatIncomingEvent

    data class RoomRead(
        val payload: RoomReadPayload,
    ) : ChatIncomingEvent
}
