package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

/**
 * Домашка: статус и признак сдачи.
 */
@Serializable
data class LearnHw(
    val state: String = "todo",
    val passed: Boolean = false
)
