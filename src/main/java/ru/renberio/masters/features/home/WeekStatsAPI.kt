/*
 * Fetches the master's week stats with one GET request and decodes the body into WeekStatsDTO.
 */
package ru.renberio.masters.features.home

import ru.renberio.masters.core.api.Api

object WeekStatsAPI {
    suspend fun load(): WeekStatsDTO {
        val body = Api.rawRequest("/masters/week-stats", "GET", null, false, 30L)
        // A blank body is decoded as "{}", so every field falls back to its default value.
        return Api.json.decodeFromString(WeekStatsDTO.serializer(), body.ifBlank { "{}" })
    }
}
