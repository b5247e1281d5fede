/*
 * Decodes a chat message from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties and using custom serializers for the sender and attachment type enums. Every key
 * except id has a default, so absent fields fall back to it. Three computed properties read the
 * type fields and the attachment metadata to report album grouping, the club AI flag and whether
 * media is unavailable.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Example: input holding only "id": 5 yields sender System, attachment None, a null url and null
 * meta, so mediaExpired is true, isClubAi is false and albumId is null; an album value of "" also
 * gives null.
 */
@Serializable
data class ChatMessage(
    @SerialName("id") val id: Int,
    @SerialName("room") val room: Int = 0,
    @SerialName("sender_id") val senderId: Int = 0,
    @SerialName("sender_type") @Serializable(with = ChatSenderTypeSerializer::class) val senderType: ChatSenderType = ChatSenderType.System,
    @SerialName("sended_at") val sendedAt: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("is_edited") val isEdited: Boolean = false,
    @SerialName("reply_to") val replyTo: Int? = null,
    @SerialName("reply_to_preview") val replyToPreview: ReplyPreview? = null,
    @SerialName("attachment_type") @Serializable(with = ChatAttachmentTypeSerializer::class) val attachmentType: ChatAttachmentType = ChatAttachmentType.None,
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("reactions") val reactions: List<MessageReaction> = emptyList(),
    @SerialName("entities") val entities: List<MessageEntity> = emptyList(),
    @SerialName("attachment_meta") val attachmentMeta: AttachmentMeta? = null,
) {
    /** Группа, если сообщение — часть альбома (`meta.album`). */
    val albumId: String? get() = if (
        attachmentType == ChatAttachmentType.Image || attachmentType == ChatAttachmentType.Video
    ) attachmentMeta?.album?.takeIf { it.isNotEmpty() } else null

    /** Системное сообщение с флагом `clubAi` в метаданных вложения. */
    val isClubAi: Boolean
        get() = senderType == ChatSenderType.System && attachmentMeta?.clubAi == true

    /** Вложение недоступно: помечено как `expired` или url отсутствует. */
    val mediaExpired: Boolean
        get() = attachmentMeta?.expired == true || attachmentUrl == null
}
