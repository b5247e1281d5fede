/*
 * Deserializes a chat participant from JSON, mapping the snake_case keys, giving a default to
 * every field except id, and deriving a name to show.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatParticipant(
    val id: Int,
    @Serializable(with = ChatSenderTypeSerializer::class)
    val role: ChatSenderType = ChatSenderType.System,
    val nickname: String? = null,
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
) {
    /**
     * For example, name "Anna" with an empty lastName gives "Anna". If both are null or empty, it
     * falls back to the nickname, or to "" when that is null.
     */
    val displayName: String
        get() = listOfNotNull(name, lastName)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifEmpty { nickname.orEmpty() }
}
