package ru.renberio.masters.features.calls

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.MultipartFile

/** REST звонков: TURN-креды, отклонение, загрузка записи разговора, история. */
object CallsApi {

    /** GET /calls/turn-credentials/ — ICE-серверы для PeerConnection. */
    suspend fun fetchTurnCredentials(): TurnCredentials =
        Api.request("/calls/turn-credentials/")

    /** POST /calls/{id}/decline/ — отклонить входящий без сокета (из уведомления). */
    suspend fun decline(callId: String) {
        Api.requestVoid("/calls/$callId/decline/", "POST")
    }

    /** POST /calls/{id}/recording/ — m4a-запись разговора (multipart, поле file). */
    suspend fun uploadRecording(callId: String, bytes: ByteArray) {
        Api.multipart<Unit>(
            "/calls/$callId/recording/",
            method = "POST",
            files = listOf(MultipartFile("file", "call-$callId.m4a", "audio/mp4", bytes)),
        )
    }

    /** GET /calls/history/ — последние звонки (массив или страницы {results, next}). */
    suspend fun fetchHistory(): List<CallHistoryEntry> =
        Api.fetchAllPages("/calls/history/")
}
