/*
 * Fetches the chat rooms and picks one, preferring a non-private non-club room, then any non-club
 * room, then the first room.
 */
package ru.renberio.masters.features.home

import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api

object HomeChatAPI {
    suspend fun dispatchRoom(): HomeChatRoom? {
        val json = Api.rawRequest("/chat/room", "GET", null, false, 30L)
        // A blank response is decoded as an empty list, so the result is null.
        val rooms = Api.json.decodeFromString(ListSerializer(HomeChatRoom.serializer()), json.ifBlank { "[]" })
        return rooms.firstOrNull { !it.isPrivate && !it.isClub }
            ?: rooms.firstOrNull { !it.isClub }
            ?: rooms.firstOrNull()
    }
}
