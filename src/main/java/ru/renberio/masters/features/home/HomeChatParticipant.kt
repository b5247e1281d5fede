/*
 * Serializable chat participant that derives staff status from its role and builds a display name
 * from name fields.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeChatParticipant(
    val id: Int,
    val role: String = "",
    val nickname: String? = null,
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
) {
    /**
     * Only these three exact role strings count as staff; the default empty role never does.
     */
    val isStaff: Boolean get() = role == "MANAGER" || role == "MANAGER_LIMITED" || role == "ROOT"
    /**
     * Joins non-empty parts, so name "Ann" with null lastName gives "Ann"; with neither part it
     * falls back to nickname, then to an empty string.
     */
    val displayName: String get() = listOfNotNull(name, lastName).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { nickname ?: "" }
}
