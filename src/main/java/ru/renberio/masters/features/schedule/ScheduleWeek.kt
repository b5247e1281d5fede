/*
 * Serializable week record; defaults let decoding succeed when keys are absent, and week_start and
 * days_off map to snake_case keys.
 */
package ru.renberio.masters.features.schedule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleWeek(
    val id: Int? = null,
    @SerialName("week_start") val weekStart: String = "",
    @SerialName("days_off") val daysOff: List<String> = emptyList(),
    val status: String? = null,
)
