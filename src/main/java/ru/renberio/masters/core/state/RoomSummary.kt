package ru.renberio.masters.core.state

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class RoomSummary(
    val id: Int,
    val name: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
    // При отсутствии поля парсер берёт default-значение.
    @SerialName("is_private") val isPrivate: Boolean = false,
    // Опциональный — у обычных комнат null. JsonElement вместо
    // типизированной модели, чтобы разбор не зависел от набора полей.
    val club: JsonElement? = null,
) {
    /**
     * Both a Kotlin null and a JsonNull element count as no club, so either gives false.
     */
    val isClub: Boolean get() = club != null && club !is JsonNull
}
