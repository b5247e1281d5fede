/*
 * Serializable typing-indicator payload; absent JSON fields fall back to defaults, so a missing
 * sender type decodes as System.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TypingPayload(
    @SerialName("user_id") val userId: Int = 0,
    @SerialName("user_type")
    @Serializable(with = ChatSenderTypeSerializer::class)
    val userType: ChatSenderType = ChatSenderType.System,
    val name: String? = null,
)
