/*
 * Holds the current user's role and posting permissions, decoded from snake_case keys, with
 * defaults for any absent ones.
 */
package ru.renberio.masters.features.mood

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoodMe(
    val type: String = "MASTER",
    val id: Int = 0,
    @SerialName("is_root") val isRoot: Boolean = false,
    @SerialName("is_staff") val isStaff: Boolean = false,
    @SerialName("can_post") val canPost: Boolean = true,
    @SerialName("blocked_until") val blockedUntil: String? = null,
    @SerialName("blocked_forever") val blockedForever: Boolean = false,
)
