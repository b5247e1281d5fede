/*
 * Models a lesson and its video, homework and quiz fields as a serializable value.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it, while every other field may be absent from
 * the input.
 */
@Serializable
data class LearnLesson(
    val id: Int,
    val title: String = "",
    val summary: String? = null,
    val video: String? = null,
    val watched: Boolean = false,
    val task: String? = null,
    val homework: LearnHw? = null,
    val quiz: List<Question> = emptyList(),
    val quizPassPct: Int? = null,
    val quizPassed: Boolean = false,
) {
    @Serializable
    data class Question(
        val q: String = "",
        val options: List<String> = emptyList(),
    )
}
