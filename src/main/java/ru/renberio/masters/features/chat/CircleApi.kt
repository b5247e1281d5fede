/*
 * Sends a video message in three steps that must run in order: it asks the API for an upload
 * ticket, uploads the mp4 bytes to that ticket's URL, then posts the ticket's file id, duration
 * and reply target to the room. Each step uses the result of the one before it. A failed upload
 * throws ApiError, so the final post is never made.
 */
package ru.renberio.masters.features.chat

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiError

/**
 * Отправка «кружка» (видеосообщения):
 *
 *  1. POST /chat/circle/ticket {room_id, ext:"mp4"} → {file_id, ext, upload_url}
 *  2. POST <upload_url>  — сырые байты mp4
 *  3. POST /chat/room/{id}/circle {file_id, ext, duration, reply_to} → кружок в ленте
 */
object CircleApi {
    @Serializable
    private data class Ticket(val file_id: String, val ext: String = "mp4", val upload_url: String)

    @Serializable
    private data class TicketBody(val room_id: Int, val ext: String)

    @Serializable
    private data class SendBody(val file_id: String, val ext: String, val duration: Int, val reply_to: Int? = null)

    /** Полный цикл доставки закодированного mp4 на сервер. */
    suspend fun send(roomId: Int, file: File, duration: Int, replyTo: Int?) {
        val ticketRaw = Api.rawRequest(
            "/chat/circle/ticket", "POST",
            Api.encode(TicketBody.serializer(), TicketBody(roomId, "mp4")),
            false, 30L
        )
        /**
         * A blank reply becomes "{}", which has no file_id or upload_url, so decoding fails here
         * rather than uploading to an empty URL.
         */
        val ticket = Api.json.decodeFromString(
            Ticket.serializer(), ticketRaw.ifBlank { "{}" }
        )
        /**
         * The blocking execute() call runs on the IO dispatcher.
         */
        withContext(Dispatchers.IO) {
            // The client is built from the shared one with 120-second call and write timeouts,
            // because the whole video goes up in a single request.
            val big = Api.http.newBuilder()
                .callTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
            val resp = big.newCall(
                Request.Builder().url(ticket.upload_url)
                    .post(file.asRequestBody("video/mp4".toMediaType()))
                    .header("Content-Type", "video/mp4")
                    .build()
            ).execute()
            // use closes the response, and on a non-2xx code its body text goes into the ApiError.
            resp.use { r ->
                if (r.code !in 200..299) throw ApiError(r.code, r.body?.string())
            }
        }
        /**
         * The ext comes from the ticket, which falls back to "mp4" when the server omits it.
         */
        Api.rawRequest(
            "/chat/room/$roomId/circle", "POST",
            Api.encode(
                SendBody.serializer(),
                SendBody(ticket.file_id, ticket.ext, duration, replyTo)
            ),
            false, 60L
        )
    }
}
