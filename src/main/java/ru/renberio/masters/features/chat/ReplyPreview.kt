/*
 * Describes a quoted message for a reply block, decoded from JSON with snake_case keys, where
 * absent fields fall back to defaults. The snippet property picks a fixed label per attachment
 * type and uses the message text only when there is no attachment.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Minimal info about the message a message quotes. */
@Serializable
data class ReplyPreview(
    val id: Int,
    @SerialName("sender_id") val senderId: Int = 0,
    @SerialName("sender_type") @Serializable(ChatSenderTypeSerializer::class) val senderType: ChatSenderType = ChatSenderType.System,
    val message: String = "",
    @SerialName("attachment_type") @Serializable(ChatAttachmentTypeSerializer::class) val attachmentType: ChatAttachmentType = ChatAttachmentType.None,
) {
    /** A short human snippet for the quote block. */
    val snippet: String get() = when (attachmentType) {
        // Media quotes show a fixed emoji label, even when message is non-empty.
        ChatAttachmentType.Image -> "📷 Фото"
        ChatAttachmentType.Voice -> "🎤 Голосовое"
        ChatAttachmentType.Circle -> "🎥 Кружок"
        ChatAttachmentType.Video -> "🎬 Видео"
        ChatAttachmentType.Audio -> "🎵 Аудио"
        // A text quote with no message field decodes to an empty snippet.
        ChatAttachmentType.None -> message
    }
}
