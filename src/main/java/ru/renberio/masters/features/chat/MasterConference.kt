/*
 * Serializable conference record. Every field except id has a default, so input that lacks those
 * keys still decodes, while id is required.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable

@Serializable
data class MasterConference(
    val id: Int,
    val title: String = "",
    val status: String = "",
    val scheduled_at: String? = null,
    val started_at: String? = null,
    val host: String = "",
    val my_status: String? = null,
    val participants: Int = 0,
)
