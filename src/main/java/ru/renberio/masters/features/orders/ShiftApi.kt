package ru.renberio.masters.features.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.renberio.masters.core.api.Api

/** Shift GET/POST. */
object ShiftApi {
    /** Observable shift change counter. */
    var changed by mutableIntStateOf(0)

    /** GET `/dispatch/shift`; a blank body decodes as `{}`. */
    suspend fun get(): MasterShiftState {
        // 30 s timeout, against 90 s for receipt uploads.
        val body = Api.rawRequest("/dispatch/shift", "GET", null, false, 30L)
        return Api.json.decodeFromString(
            MasterShiftState.serializer(), body.ifBlank { "{}" },
        )
    }

    /** POST `/dispatch/shift` `{open, lat, lng}`. */
    suspend fun set(open: Boolean, lat: Double?, lng: Double?): MasterShiftState {
        val payload = buildJsonObject {
            put("open", open)
            // Missing coordinates are sent as explicit JSON null, not omitted; closing sends both
            // as null.
            put("lat", lat?.let { JsonPrimitive(it) } ?: JsonNull)
            put("lng", lng?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        // The server's reply becomes the new shift state, so callers replace their state with it;
        // the counter tells the shift watchers to re-read it.
        return Api.json.decodeFromJsonElement(
            MasterShiftState.serializer(), Api.requestJson("/dispatch/shift", "POST", payload)
        ).also { changed++ }
    }
}
