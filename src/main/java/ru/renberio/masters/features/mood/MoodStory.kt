/*
 * Holds one mood story as a kotlinx.serialization model, reading the snake_case keys created_at
 * and expires_at into camelCase properties.
 */
package ru.renberio.masters.features.mood

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoding needs only id; url, duration, views and
 * reactions stay null when absent.
 */
@Serializable
data class MoodStory(
    val id: Int,
    val kind: String = "photo",
    val url: String? = null,
    val caption: String = "",
    val background: String = "",
    val duration: Double? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    val seen: Boolean = false,
    val reaction: String = "",
    val mine: Boolean = false,
    val views: Int? = null,
    val reactions: Map<String, Int>? = null,
)
