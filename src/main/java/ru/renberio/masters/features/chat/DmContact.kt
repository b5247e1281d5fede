/*
 * Serializable contact record; only id must be present, other fields fall back to defaults.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

@Serializable
data class DmContact(
    val id: Int,
    val target_type: String = "manager",
    val name: String = "",
    val role_label: String = "",
    val avatar_url: String? = null,
)
