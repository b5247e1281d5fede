/*
 * Decodes the mood payload: the current user plus authors, both defaulting when absent.
 */
package ru.renberio.masters.features.mood

import kotlinx.serialization.Serializable

@Serializable
data class MoodFeed(
    val me: MoodMe = MoodMe(),
    val authors: List<MoodAuthor> = emptyList(),
)
