/*
 * Serializable quiz outcome whose defaulted fields let decoding tolerate absent keys.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

@Serializable
data class QuizResult(val correct: Int = 0, val total: Int = 0, val percent: Int = 0, val passed: Boolean = false, val passPct: Int? = null, val wrong: List<Int> = emptyList())
