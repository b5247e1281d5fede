package ru.renberio.masters.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload carrying only id still decodes, as an offline SYSTEM participant with no names.
 */
@Serializable
data class ChatParticipant(
    val id: Int,
    val role: String = "SYSTEM",
    val nickname: String? = null,
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
) {
    /**
     * MANAGER_LIMITED counts as a manager, so it is staff too.
     */
    val isManager: Boolean get() = role == "MANAGER" || role == "MANAGER_LIMITED"
    val isRoot: Boolean get() = role == "ROOT"
    val isStaff: Boolean get() = isManager || isRoot

    /** Ключ участника (role-id). */
    val key: String get() = "$role-$id"

    /** Полное human-readable имя: «Имя Фамилия» либо nickname либо пусто. */
    val displayName: String
        get() = listOfNotNull(name, lastName).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { nickname.orEmpty() }

    /** Короткое имя (nickname → фио → fallback по роли). */
    val sheetName: String
        get() = nickname?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(lastName, name).joinToString(" ").takeIf { it.isNotEmpty() }
            ?: if (isRoot) "Администратор чата" else "Оператор"

    /** Подпись роли в списках контактов: администратор, диспетчер или пусто. */
    val roleTag: String
        get() = when {
            isRoot -> "Администратор"
            isManager -> "Диспетчер"
            else -> ""
        }

    // Маппинг роли на тип входящего звонка
    val callType: String?
        get() = when {
            // MANAGER_LIMITED also yields "MANAGER", since isManager covers both roles; roles
            // other than the three checked, such as the default SYSTEM, give null.
            isManager -> "MANAGER"
            isRoot    -> "ROOT"
            role == "MASTER" -> "MASTER"
            else      -> null
        }
}
