/*
 * Groups one channel's decoded stories and derives its display avatar and name from StoryStyle
 * maps keyed by channel.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryChannelGroup(
    val channel: String,
    val title: String = "",
    @SerialName("has_unseen") val hasUnseen: Boolean = false,
    val stories: List<StoryItem> = emptyList(),
) {
    val id: String get() = channel
    val avatar: String get() = StoryStyle.avatar[channel] ?: "📢"
    /**
     * Falls back to title, which is empty when the input omits it.
     */
    val fullName: String get() = StoryStyle.fullName[channel] ?: title
}
