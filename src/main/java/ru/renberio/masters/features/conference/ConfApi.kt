package ru.renberio.masters.features.conference

import kotlinx.serialization.Serializable
import ru.renberio.masters.core.api.Api

/** Конференция: детальный эндпоинт (GET). */
object ConfApi {

    /** Детали конференции: приглашения и признак записи. */
    @Serializable data class Detail(val invites: List<ConfInvite>? = null, val recording: Boolean = false)

    /** GET /conf/{id}; пустой ответ читается как "{}". */
    suspend fun detail(id: Int): Detail =
        Api.json.decodeFromString(Detail.serializer(), Api.rawRequest("/conf/$id", "GET", null, false, 30L).ifBlank { "{}" })
}
