/*
 * Builds the one-line preview of a chat's last message: a fixed label for each attachment kind, or
 * else the text's first non-empty line.
 */
package ru.renberio.masters.features.chat

object ChatPreview {
    fun text(message: ChatMessage?): String {
        if (message == null) return "Сообщений пока нет"
        return when (message.attachmentType) {
            ChatAttachmentType.Image -> "Фото"
            ChatAttachmentType.Voice -> "Голосовое сообщение"
            ChatAttachmentType.Circle -> "Видеосообщение"
            ChatAttachmentType.Video -> "🎬 Видео"
            ChatAttachmentType.Audio -> "🎵 Аудио"
            ChatAttachmentType.None -> {
                // Dates are shortened before splitting. If every line is empty, the whole
                // shortened text is returned unchanged.
                val text = ChatTimeFormat.shortenDates(message.message)
                text.split('\n')
                    .firstOrNull { it.isNotEmpty() }
                    ?: text
            }
        }
    }
}
