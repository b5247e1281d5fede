/*
 * Decodes a chat room from JSON, with defaults so missing fields still decode, and builds the
 * label naming the staff operator for the room from its participants.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class HomeChatRoom(
    val id: Int,
    val name: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
    val users: List<HomeChatParticipant>? = null,
    @SerialName("last_message") val lastMessage: HomeChatMessage? = null,
    @SerialName("is_private") val isPrivate: Boolean = false,
    val club: JsonElement? = null,
) {
    /**
     * Both a missing club key and an explicit JSON null give false.
     */
    val isClub: Boolean get() = club != null && club !is JsonNull

    // Prefers the staff member who sent the message, then the first staff member in the room.
    fun operatorName(senderId: Int? = null): String {
        // split always returns at least one element, so an empty name yields an empty string.
        fun first(participant: HomeChatParticipant): String =
            participant.displayName.split(" ").firstOrNull() ?: participant.displayName

        val operators = users.orEmpty().filter(HomeChatParticipant::isStaff)
        val sender = senderId?.let { id ->
            operators.firstOrNull { it.id == id && it.displayName.isNotEmpty() }
        }
        // If no sender matches, only the first staff member is checked, and an empty name there
        // gives the bare label.
        val target = sender ?: operators.firstOrNull()?.takeIf { it.displayName.isNotEmpty() } ?: return "Оператор"
        // For example, the display name "Anna Petrova" gives "Оператор Anna".
        return "Оператор ${first(target)}"
    }
}
