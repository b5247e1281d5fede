/*
 * Deserialized participant preview whose getters classify the role string and derive a display
 * name.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreviewParticipant(
    val id: Int,
    val role: String = "",
    val nickname: String? = null,
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
) {
    val isStaff: Boolean get() = role == "MANAGER" || role == "MANAGER_LIMITED" || role == "ROOT"
    val isRoot: Boolean get() = role == "ROOT"

    val displayName: String get() {
        // Null or empty parts are dropped, so name "Ann" with lastName "" gives "Ann"; with
        // neither, the nickname or else "" is used.
        val full = listOfNotNull(name, lastName).filter { it.isNotEmpty() }.joinToString(" ")
        return full.ifEmpty { nickname ?: "" }
    }
}
