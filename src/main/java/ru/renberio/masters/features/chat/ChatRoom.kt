package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so payloads that omit those fields still decode.
 */
@Serializable
data class ChatRoom(
    val id: Int,
    val name: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
    val users: List<ChatParticipant>? = null,
    @SerialName("last_message") val lastMessage: ChatMessage? = null,
    // True for private DM threads.
    @SerialName("is_private") val isPrivate: Boolean = false,
    // Club thread info, decoded leniently.
    @Serializable(with = LenientClubRoomSerializer::class)
    val club: ClubRoomInfo? = null,
    // Уведомления выключены до этого момента (ISO); null — включены.
    @SerialName("muted_until") val mutedUntil: String? = null,
) {
    /** Уведомления выключены сейчас; непонятная дата считается «навсегда». */
    fun isMuted(): Boolean = mutedUntil?.let { ChatTimeFormat.date(it)?.isAfter(ChatTimeFormat.now()) ?: true } ?: false

    /** Dispatch room — neither a private DM nor a club thread. */
    val isDispatch: Boolean get() = !isPrivate && club == null

    /**
     * Returns the participant's [ChatParticipant.displayName] for one of the
     * master users in this room, or null.
     */
    fun masterName(senderId: Int): String? =
        users?.firstOrNull { it.id == senderId && it.role == ChatSenderType.Master }
            ?.displayName
            ?.takeIf { it.isNotEmpty() }

    /** The manager/root user on the other side of a private DM thread, if any. */
    val dmPeer: ChatParticipant?
        get() = if (isPrivate) {
            // Picks the first manager or root in list order. A room that is not private always
            // yields null.
            users?.firstOrNull { it.role == ChatSenderType.Manager || it.role == ChatSenderType.Root }
        } else null

    /** Operators (and roots) attached to the room. */
    private val staff: List<ChatParticipant>
        get() = (users ?: emptyList()).filter { it.role == ChatSenderType.Manager || it.role == ChatSenderType.Root }

    /** "Оператор <first word of display name>".
     * Names the staff member matching [senderId] if given and found,
     * otherwise the first staff member; plain "Оператор" if none has a name. */
    fun operatorName(senderId: Int? = null): String {
        if (senderId != null) {
            // Only managers and roots can match. A master's id or an unknown id falls through to
            // the first staff member below.
            val sender = staff.firstOrNull { it.id == senderId }
            if (sender != null && sender.displayName.isNotEmpty()) {
                // Splits on single spaces, so "Анна Петрова" gives "Оператор Анна".
                val first = sender.displayName.split(" ").firstOrNull()
                return "Оператор ${first ?: sender.displayName}"
            }
        }
        // Only the first staff entry is looked at. If its name is empty, the result is plain
        // "Оператор" even when later staff have names.
        val firstOp = staff.firstOrNull()
        return if (firstOp != null && firstOp.displayName.isNotEmpty()) {
            val first = firstOp.displayName.split(" ").firstOrNull()
            "Оператор ${first ?: firstOp.displayName}"
        } else "Оператор"
    }

    /** True if any linked operator is currently online. */
    val operatorOnline: Boolean get() = staff.any { it.isOnline }
}
