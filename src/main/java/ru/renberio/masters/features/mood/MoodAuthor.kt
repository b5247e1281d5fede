package ru.renberio.masters.features.mood

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a field still decodes; a bare author gets key
 * "MASTER:0".
 */
@Serializable
data class MoodAuthor(
    val type: String = "MASTER",
    val id: Int = 0,
    val name: String = "",
    val city: String = "",
    val avatar: String? = null,
    val mine: Boolean = false,
    @SerialName("has_unseen") val hasUnseen: Boolean = false,
    @SerialName("last_at") val lastAt: String = "",
    val stories: List<MoodStory> = emptyList(),
) {
    /** Ключ автора: тип и id. */
    val key: String get() = "$type:$id"
    /** Имя без города в начале, если name начинается с «Город ». */
    val shortName: String
        get() = if (city.isNotEmpty() && name.startsWith("$city ")) {
            // City "Kazan" and name "Kazan  Ivan" give "Ivan"; trim drops spaces left after the
            // prefix.
            name.removePrefix("$city ").trim()
        } else name
}
