/*
 * Holds a chat room preview decoded from JSON, with defaults so missing keys still decode, and
 * derives a club flag and an operator label from its staff participants.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class PreviewRoom(
    val id: Int,
    val name: String = "",
    val users: List<PreviewParticipant>? = null,
    @SerialName("last_message") val lastMessage: PreviewMessage? = null,
    @SerialName("is_private") val isPrivate: Boolean = false,
    val club: JsonElement? = null
) {
    /**
     * A JSON null for "club" decodes to JsonNull, not Kotlin null, so both count as no club.
     */
    val isClub: Boolean get() = club != null && club !is JsonNull

    // Сначала ищем сотрудника-отправителя, иначе берём первого сотрудника с непустым именем
    fun operatorName(senderId: Int? = null): String {
        // A null user list leaves no staff, so the label falls back to bare "Оператор".
        val staff = users?.filter { it.isStaff } ?: emptyList()
        val op = (if (senderId != null) {
            staff.firstOrNull { it.id == senderId && it.displayName.isNotEmpty() }
        } else null)
            ?: staff.firstOrNull { it.displayName.isNotEmpty() }
        // Only the first space-separated word of the name is kept.
        return if (op != null) "Оператор ${op.displayName.split(" ").first()}" else "Оператор"
    }
}
