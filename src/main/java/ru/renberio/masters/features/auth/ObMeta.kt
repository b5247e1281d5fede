/*
 * Holds serializable metadata whose defaults let absent keys decode as open with empty lists.
 */
package ru.renberio.masters.features.auth

import kotlinx.serialization.Serializable

@Serializable
data class ObMeta(
    val open: Boolean = true,
    val cities: List<ObCity> = emptyList(),
    val specializations: List<String> = emptyList(),
    val courses: List<ObCourse> = emptyList(),
)
