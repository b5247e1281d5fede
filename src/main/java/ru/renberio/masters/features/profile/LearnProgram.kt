package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

/**
 * Программа обучения: курсы с модулями и уроками.
 *
 * Форма:
 * { courses:[ { slug, title, percent, total, watched, nextLessonId,
 *               modules:[ { id, title, lessons:[ { id, title, locked, lockReason,
 *                 watched, hasVideo, hasQuiz, quizPassed, hasHomework, homework,
 *                 attestation } ] } ] } ] }
 */
@Serializable
data class LearnProgram(
    val courses: List<Course> = emptyList(),
) {
    /**
     * Only slug is required. Every other field takes its default when the key is absent, so a
     * course sent without modules decodes with an empty list.
     */
    @Serializable
    data class Course(
        val slug: String,
        val title: String = "",
        val percent: Int = 0,
        val total: Int = 0,
        val watched: Int = 0,
        val nextLessonId: Int? = null,
        val modules: List<Module> = emptyList(),
    )

    /**
     * id has no default, so a module object without it fails to decode.
     */
    @Serializable
    data class Module(
        val id: Int,
        val title: String = "",
        val lessons: List<Lesson> = emptyList(),
    )

    /**
     * Each flag decodes on its own. Nothing here ties quizPassed to hasQuiz or watched to
     * hasVideo.
     */
    @Serializable
    data class Lesson(
        val id: Int,
        val title: String = "",
        val locked: Boolean = false,
        val lockReason: String? = null,
        val watched: Boolean = false,
        val hasVideo: Boolean = false,
        val hasQuiz: Boolean = false,
        val quizPassed: Boolean = false,
        val hasHomework: Boolean = false,
        val homework: LearnHw? = null,
        val attestation: String? = null,
    )
}
