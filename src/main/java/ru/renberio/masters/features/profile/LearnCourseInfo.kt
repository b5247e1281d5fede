package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

/**
 * Мини-модель курса.
 */
@Serializable
data class LearnCourseInfo(
    val slug: String,
    val title: String = ""
)
