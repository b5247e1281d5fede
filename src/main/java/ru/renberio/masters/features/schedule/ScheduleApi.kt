/*
 * Wraps the masters' schedule endpoint: getMine reads one week by its start date, submitMine posts
 * that week's days off, and both decode the reply into ScheduleWeek.
 */
package ru.renberio.masters.features.schedule

import kotlinx.serialization.Serializable
import ru.renberio.masters.core.api.Api

/** Бэкенд-обёртка над `/masters/schedule/mine`. */
object ScheduleApi {

    suspend fun getMine(weekStart: String): ScheduleWeek {
        val raw = Api.rawRequest("/masters/schedule/mine?week_start=$weekStart", "GET", null, false, 30L)
        // A blank reply is decoded as an empty JSON object rather than an empty string.
        return Api.json.decodeFromString(ScheduleWeek.serializer(), raw.ifBlank { "{}" })
    }

    suspend fun submitMine(weekStart: String, daysOff: List<String>): ScheduleWeek {
        val raw = Api.rawRequest(
            "/masters/schedule/mine", "POST",
            Api.encode(SubmitBody.serializer(), SubmitBody(weekStart, daysOff)),
            false, 30L
        )
        return Api.json.decodeFromString(ScheduleWeek.serializer(), raw.ifBlank { "{}" })
    }

    /**
     * The snake_case property names become the JSON keys week_start and days_off of the POST body.
     */
    @Serializable
    private data class SubmitBody(
        val week_start: String,
        val days_off: List<String>
    )
}
