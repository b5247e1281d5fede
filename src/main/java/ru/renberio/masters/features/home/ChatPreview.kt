/*
 * Builds a one-line chat preview: known attachment types get a fixed label, and any other message
 * shows only its first text line, with its dates and times shortened.
 */
package ru.renberio.masters.features.home

object ChatPreview {
    fun text(message: HomeChatMessage?): String {
        if (message == null) return "Сообщений пока нет"
        when (message.attachmentType) {
            "image" -> return "Фото"
            "voice" -> return "Голосовое сообщение"
            "audio" -> return "🎵 Аудио"
            "video" -> return "🎬 Видео"
            "circle" -> return "Видеосообщение"
        }
        // Unknown or null attachment types fall through to this; null text gives an empty preview.
        return shortenDates(message.message.orEmpty()).split("\n").first()
    }

    // Turns yyyy-MM-dd into dd.MM.yyyy and drops seconds from times.
    fun shortenDates(text: String): String = text
        .replace(Regex("""\b(\d{4})-(\d{2})-(\d{2})\b"""), "$3.$2.$1")
        .replace(Regex("""\b(\d{1,2}:\d{2}):\d{2}\b"""), "$1")
}
