package ru.renberio.masters.features.profile

import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api

/** Рабочая комната мастера для превью в профиле: GET /chat/room. */
object DispatchPreview {
    /** Первая общая (не личная, не клуб) комната, иначе любая не-клуб, иначе первая; null — комнат нет. */
    suspend fun room(): PreviewRoom? {
        val raw = Api.rawRequest("/chat/room", "GET", null, false, 30L)
        val rooms = Api.json.decodeFromString(ListSerializer(PreviewRoom.serializer()), raw.ifBlank { "[]" })
        return rooms.firstOrNull { !it.isPrivate && !it.isClub }
            ?: rooms.firstOrNull { !it.isClub }
            ?: rooms.firstOrNull()
    }
}
