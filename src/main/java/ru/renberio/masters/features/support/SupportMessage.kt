/*
 * A serializable support-chat message whose missing fields fall back to defaults. role, isUser and
 * content are read-only views over from and body.
 */
package ru.renberio.masters.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение чата поддержки: from — "user" (мастер) или ассистент. */
@Serializable
data class SupportMessage(
    val id: Long,
    val from: String = "assistant",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
) {
    val role: String get() = from
    val isUser: Boolean get() = from == "user"
    val content: String get() = body
}
