/*
 * Lists three story modes, each with an uppercase Russian display title.
 */
package ru.renberio.masters.features.mood

internal enum class StoryMode(val title: String) {
    Text("ТЕКСТ"), Photo("ФОТО"), Video("ВИДЕО"),
}
