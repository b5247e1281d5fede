package ru.renberio.masters.features.chat

/** Тип вложения сообщения; сериализуется строкой [raw] (ChatAttachmentTypeSerializer). */
enum class ChatAttachmentType(val raw: String) {
    Image("image"),
    Video("video"),
    Voice("voice"),
    Circle("circle"),
    Audio("audio"),
    None("");

    companion object {
        /** Снимок с камеры отправляется как обычное фото. */
        val Photo: ChatAttachmentType get() = Image
    }
}
