/*
 * Serializable row whose defaults let missing JSON keys decode; the seen_at key maps to seenAt.
 */
package ru.renberio.masters.features.mood

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoodViewerRow(
    val name: String = "", val type: String = "", val reaction: String = "",
    @SerialName("seen_at") val seenAt: String? = null
)
