/*
 * Serializable learning status with an optional nested request; every property has a default, so
 * decoding accepts input missing any key.
 */
package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

@Serializable
data class LearnStatus(
    val status: String = "",
    val request: Request? = null,
    val courses: List<LearnCourseInfo> = emptyList(),
) {
    /**
     * Request lists courses as plain strings, unlike the outer list of LearnCourseInfo.
     */
    @Serializable
    data class Request(
        val status: String = "",
        val courses: List<String> = emptyList(),
        val comment: String? = null,
        val created_at: String = "",
    )
}
