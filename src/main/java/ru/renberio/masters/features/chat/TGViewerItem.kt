package ru.renberio.masters.features.chat

/** Элемент просмотрщика: картинка (`path`) или видео (`video`). */
data class TGViewerItem(
 val id: Int,
 val path: String,
 val author: String,
 val time: String,
 val caption: String,
 val video: ChatVideoRef? = null,
)
