package ru.renberio.masters.features.chat

// Ссылка на видео-вложение.
// @property processing true ⇒ видео ещё обрабатывается.
data class ChatVideoRef(
    val path: String,
    val poster: String?,
    val duration: Double?,
    val processing: Boolean,
)
