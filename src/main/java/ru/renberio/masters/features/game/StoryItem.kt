/*
 * Holds one story entry decoded by kotlinx.serialization, where only id is required, so any other
 * missing JSON key falls back to its default.
 */
package ru.renberio.masters.features.game

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The button_text and created_at JSON keys map to camelCase properties, and the default background
 * "blue" is one of the StoryStyle.gradients keys.
 */
@Serializable
data class StoryItem(
    val id: Int,
    val channel: String = "",
    val title: String = "",
    val sticker: String = "",
    val caption: String = "",
    val background: String = "blue",
    @SerialName("button_text") val buttonText: String = "",
    val reward: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    val seen: Boolean = false,
    val claimed: Boolean = false,
    val reaction: String = "",
    val views: Int = 0,
)
