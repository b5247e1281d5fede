/*
 * Fetches the chat rooms list over REST and decodes the JSON array into room objects with their
 * participants.
 */
package ru.renberio.masters.features.support

import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api

/** REST чат-комнат: GET /chat/room. */
object ChatRoomsApi {

    suspend fun listRooms(): List<ChatRoomWithUsers> {
        val raw = Api.rawRequest("/chat/room", "GET", null, false, 30L)
        // A blank response body becomes "[]", so the result is an empty list instead of a decode
        // failure.
        return Api.json.decodeFromString(
            ListSerializer(ChatRoomWithUsers.serializer()),
            raw.ifBlank { "[]" },
        )
    }
}
