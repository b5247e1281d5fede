package ru.renberio.masters.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Комната чата с участниками. */
@Serializable
data class ChatRoomWithUsers(
    val id: Int,
    val name: String = "",
    val users: List<ChatParticipant>? = null,
    @SerialName("is_private") val isPrivate: Boolean = false,
    val club: JsonElement? = null,
) {
    /**
     * The club may arrive as an explicit JSON null instead of being absent, so both cases mean the
     * room is not a club.
     */
    val isClub: Boolean get() = club != null && club !is JsonNull

    /**
     * Имя оператора: сотрудник (staff) в комнате.
     * senderId — автор сообщения; если он сотрудник с именем, показываем его, иначе первого
     * сотрудника с именем. Из «Имя Фамилия» остаётся «Оператор Имя».
     */
    fun operatorName(senderId: Int? = null): String {
        val staff = users.orEmpty().filter { it.isStaff }
        val fromSender = senderId
            ?.let { id -> staff.firstOrNull { it.id == id && it.displayName.isNotEmpty() } }
        // The fallback takes the first staff member with a non-empty name; if none has a name, the
        // result is plain "Оператор".
        val op = fromSender ?: staff.firstOrNull { it.displayName.isNotEmpty() }
        // Keeps the first space-separated word, so "Иван Петров" becomes "Оператор Иван".
        return if (op != null) "Оператор " + op.displayName.split(" ").first() else "Оператор"
    }
}
