package ru.renberio.masters.features.auth

import kotlinx.serialization.Serializable

/** Курс обучения из меты онбординга. */
@Serializable
data class ObCourse(val slug: String, val title: String = "")
