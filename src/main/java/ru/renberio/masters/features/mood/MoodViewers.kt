/*
 * Serializable viewer count and rows; missing fields default to zero and empty.
 */
package ru.renberio.masters.features.mood

import kotlinx.serialization.Serializable

@Serializable
data class MoodViewers(
    val count: Int = 0,
    val viewers: List<MoodViewerRow> = emptyList(),
)
