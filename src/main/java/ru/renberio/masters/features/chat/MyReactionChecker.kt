/*
 * A predicate over reactions that delegates to the view model's isMyReaction.
 */
package ru.renberio.masters.features.chat

class MyReactionChecker(val receiver: ChatRoomViewModel) : Function1<MessageReaction, Boolean> {

    override fun invoke(reaction: MessageReaction): Boolean = receiver.isMyReaction(reaction)
}
