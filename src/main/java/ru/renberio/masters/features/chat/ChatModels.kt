/*
 * Decodes a JSON element with the shared Api.json instance, giving null when decoding fails, and
 * maps each attachment type to a short preview label.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import ru.renberio.masters.core.api.Api

internal fun <T> lenient(json: JsonElement, ser: KSerializer<T>): T? =
    runCatching { Api.json.decodeFromJsonElement(ser, json) }.getOrNull()

fun ChatAttachmentType.shortLabel(text: String): String =
    when (this) {
        ChatAttachmentType.Image -> "Фото"
        ChatAttachmentType.Video -> "🎬 Видео"
        ChatAttachmentType.Voice -> "Голосовое"
        ChatAttachmentType.Circle -> "Кружок"
        ChatAttachmentType.Audio -> "🎵 Аудио"
        // Only None falls back to the given text, so a plain text message keeps its own words.
        ChatAttachmentType.None -> text
    }
