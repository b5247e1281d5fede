package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiError
import ru.renberio.masters.core.api.serverMessage as apiServerMessage

/**
 * REST чата:
 * - комнаты — GET /chat/room, уведомления — POST /chat/room/{id}/mute {period};
 * - история — GET /chat/room/{id}/messages (массив или страницы {results, next});
 * - прочтение — POST /chat/room/{id}/read; «подтолкнуть» — POST /chat/room/{id}/poke;
 * - вложение — multipart POST /chat/room/{id}/attachment (attachment_type, reply_to, file).
 */
object ChatApi {
    suspend fun listRooms(): List<ChatRoom> {
        val raw = Api.rawRequest("/chat/room", "GET", null, false, 30L)
        return Api.json.decodeFromString(ListSerializer(ChatRoom.serializer()), raw.ifBlank { "[]" })
    }

    suspend fun listMessages(roomId: Int): List<ChatMessage> =
        Api.fetchAllPages("/chat/room/$roomId/messages")

    suspend fun markRoomRead(roomId: Int) {
        Api.requestVoid("/chat/room/$roomId/read", "POST")
    }

    suspend fun uploadAttachment(roomId: Int, file: PickedMedia, type: ChatAttachmentType, replyTo: Int?): ChatMessage =
        Api.multipart(
            "/chat/room/$roomId/attachment", "POST",
            fields = listOfNotNull("attachment_type" to type.raw, replyTo?.let { "reply_to" to it.toString() }).toMap(),
            files = listOf(file.asMultipartFile("file")),
        )

    suspend fun pokeUser(roomId: Int, userId: Int, role: ChatSenderType) {
        Api.requestVoid("/chat/room/$roomId/poke", "POST", PokeBody(userId, role.raw))
    }

    /** period: "1h" | "8h" | "2d" | "forever" | "off". */
    suspend fun muteRoom(roomId: Int, period: String) {
        Api.requestVoid("/chat/room/$roomId/mute", "POST", MuteBody(period))
    }

    @Serializable private data class PokeBody(val user_id: Int, val user_type: String)
    @Serializable private data class MuteBody(val period: String)
}

/** Текст ошибки от сервера (detail/message/error), иначе [fallback]. */
fun serverMessage(e: Throwable, fallback: String): String =
    (e as? ApiError)?.apiServerMessage()?.takeIf { it.isNotBlank() } ?: fallback
