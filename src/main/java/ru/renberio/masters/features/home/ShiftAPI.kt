/*
 * Reads and changes the master's shift status on the dispatch shift endpoint, decoding both
 * replies into MasterShiftState with the shared Api.json settings.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.renberio.masters.core.api.Api

/**
 * Статус смены: GET /dispatch/shift, POST /dispatch/shift {open, lat, lng}.
 * Пустой ответ GET читается как {}.
 */
object ShiftAPI {
  suspend fun get(): MasterShiftState {
    val raw = Api.rawRequest("/dispatch/shift", "GET", null, false, 30L)
    // A blank reply becomes "{}", so decoding then depends on MasterShiftState defaults for every
    // field.
    return Api.json.decodeFromString<MasterShiftState>(MasterShiftState.serializer(), raw.ifBlank { "{}" })
  }

  suspend fun set(open: Boolean, lat: Double?, lng: Double?): MasterShiftState {
    val body = buildJsonObject {
      put("open", JsonPrimitive(open))
      // Missing coordinates go out as explicit JSON nulls, so the lat and lng keys are always
      // present.
      put("lat", lat?.let { JsonPrimitive(it) } ?: JsonNull)
      put("lng", lng?.let { JsonPrimitive(it) } ?: JsonNull)
    }
    return Api.json.decodeFromJsonElement(MasterShiftState.serializer(), Api.requestJson("/dispatch/shift", "POST", body))
  }
}
