/*
 * Chat message decoded from JSON, with the snake_case keys mapped and every field defaulted when
 * absent.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeChatMessage(
    val id: Int = 0,
    @SerialName("sender_id") val senderId: Int = 0,
    val message: String? = null,
    @SerialName("attachment_type") val attachmentType: String? = null
)
