/*
 * Wraps the master's HTTP calls made through Api: answering an attendance check, listing DM
 * contacts and opening a DM room, and listing, joining or declining conferences. Each call builds
 * its path from the given id. Where a body is needed, it is encoded from a private serializable
 * class. The reply text is decoded with Api.json into the public types or a plain value. The
 * object holds no state of its own.
 */
package ru.renberio.masters.features.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ru.renberio.masters.core.api.Api

/**
 * Запросы мастера:
 * - DM-контакты;
 * - подтверждение явки — /dispatch/attendance/{id}/answer;
 * - вход в конференцию — /conf/{id}/join.
 */
object MasterExtrasApi {

    // ── Подтверждение явки (ответ мастера) ──
    // POST /dispatch/attendance/{id}/answer {answer, minutes?, time?}
    suspend fun attendanceAnswer(orderId: Int, answer: String, minutes: Int? = null, time: String? = null) {
        // The answer and its optional minutes or time go as one JSON body, and nothing from the
        // reply is read.
        Api.rawRequest(
            "/dispatch/attendance/$orderId/answer",
            "POST",
            Api.encode(AnswerBody.serializer(), AnswerBody(answer, minutes, time)),
            false, 30,
        )
    }

    // ── DM: контакты ──
    suspend fun dmContacts(): List<DmContact> {
        val s = Api.rawRequest("/chat/room/dm-contacts", "GET", null, false, 30)
        // A blank reply is read as an empty JSON array, so it yields an empty list instead of a
        // decoding error.
        return Api.json.decodeFromString(s.ifBlank { "[]" })
    }

    // POST /chat/room/start-dm → {id}
    suspend fun startDm(contact: DmContact): Int {
        val body = Api.encode(StartDmBody.serializer(), StartDmBody(contact.target_type, contact.id))
        val s = Api.rawRequest("/chat/room/start-dm", "POST", body, false, 30)
        return Api.json.decodeFromString<IdResponse>(s.ifBlank { "{}" }).id
    }

    // ── Конференции ──
    suspend fun conferences(): List<MasterConference> {
        val s = Api.rawRequest("/conf/", "GET", null, false, 30)
        return Api.json.decodeFromString(s.ifBlank { "[]" })
    }

    // POST /conf/{id}/join → {url, token, room, conference{title}}
    suspend fun joinConference(id: Int): Pair<ConfJoin, String> {
        val s = Api.rawRequest("/conf/$id/join", "POST", null, false, 30)
        val r = Api.json.decodeFromString<JoinResponse>(s.ifBlank { "{}" })
        // The title falls back to "Конференция" only when the reply has no conference object; a
        // conference without a title gives an empty string through the JoinConference default.
        return ConfJoin(r.url, r.token, r.room) to (r.conference?.title ?: "Конференция")
    }

    suspend fun declineConference(id: Int) {
        // Unlike the other calls, this uses requestVoid and reads no reply.
        Api.requestVoid("/conf/$id/decline", "POST")
    }

    @Serializable private data class AnswerBody(val answer: String, val minutes: Int? = null, val time: String? = null)
    /**
     * Property names are the JSON keys, so the contact's id goes out as target_id beside its
     * target_type.
     */
    @Serializable private data class StartDmBody(val target_type: String, val target_id: Int)
    @Serializable private data class IdResponse(val id: Int)
    /**
     * room defaults to an empty string when the reply omits it, while url and token must be
     * present for decoding to succeed.
     */
    @Serializable private data class JoinResponse(
        val url: String, val token: String, val room: String = "",
        val conference: JoinConference? = null,
    )
    // The join reply's conference holds its title alone.
    @Serializable private data class JoinConference(val title: String = "")
}
