/*
 * Wraps the learning endpoints under /masters/learn/ and adds small helpers that turn server
 * states and timestamps into Russian UI text. Every network call goes through Api.rawRequest or
 * Api.requestVoid, and a blank reply is replaced by an empty JSON object before decoding. Homework
 * is sent as a multipart form, and every other request body is JSON built from the private data
 * classes at the end.
 */
package ru.renberio.masters.features.profile

import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.MultipartFile
import ru.renberio.masters.features.chat.ChatTimeFormat

object LearnApi {

    suspend fun status(): LearnStatus {
        val s = Api.rawRequest("/masters/learn/", "GET", null, false, 30L)
        return Api.json.decodeFromString(LearnStatus.serializer(), s.ifBlank { "{}" })
    }

    suspend fun request(courses: List<String>) {
        Api.rawRequest(
            "/masters/learn/", "POST",
            Api.encode(RequestBody.serializer(), RequestBody(courses, "improve")),
            false, 30L,
        )
    }

    suspend fun program(): LearnProgram {
        val s = Api.rawRequest("/masters/learn/program", "GET", null, false, 40L)
        return Api.json.decodeFromString(LearnProgram.serializer(), s.ifBlank { "{}" })
    }

    suspend fun lesson(id: Int): LearnLesson {
        val s = Api.rawRequest("/masters/learn/lesson/$id", "GET", null, false, 40L)
        return Api.json.decodeFromString(LearnLesson.serializer(), s.ifBlank { "{}" })
    }

    suspend fun watched(id: Int) {
        // No body is sent; the call only marks the lesson as watched.
        Api.requestVoid("/masters/learn/lesson/$id/watched", "POST")
    }

    suspend fun quiz(id: Int, answers: List<Int>): QuizResult {
        val s = Api.rawRequest(
            "/masters/learn/lesson/$id/quiz", "POST",
            Api.encode(QuizBody.serializer(), QuizBody(answers)),
            false, 40L,
        )
        return Api.json.decodeFromString(QuizResult.serializer(), s.ifBlank { "{}" })
    }

    suspend fun homework(id: Int, text: String, photos: List<ByteArray>) {
        val fields = mapOf("text" to text)
        // Photos are numbered from one and all share the "files" field, so three photos become
        // hw1.jpg, hw2.jpg and hw3.jpg. Each is labelled image/jpeg whatever its bytes hold.
        val files = photos.mapIndexed { i, b ->
            MultipartFile("files", "hw${i + 1}.jpg", "image/jpeg", b)
        }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // The text field is added before any file, so it comes first in the form.
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (file in files) {
            builder.addFormDataPart(
                file.fieldName, file.filename,
                file.data.toRequestBody(file.mimeType.toMediaType()),
            )
        }
        val s = Api.rawRequest(
            "/masters/learn/lesson/$id/homework", "POST",
            builder.build(),
            false, 90L,
        )
        // The response is only checked to be valid JSON; its content is ignored.
        Api.json.decodeFromString(JsonElement.serializer(), s.ifBlank { "{}" })
    }

    /**
     * A null or unknown state falls through to the bare "ДЗ" label.
     */
    fun hwLabel(state: String?): String = when (state) {
        "passed" -> "ДЗ зачтено"
        "rework" -> "ДЗ на доработку"
        "checking" -> "ДЗ на проверке"
        "error" -> "ДЗ: проверка не удалась"
        else -> "ДЗ"
    }

    /**
     * A null or unknown reason gives the generic "закрыто".
     */
    fun lockLabel(reason: String?): String = when (reason) {
        "schedule" -> "откроется позже"
        "homework" -> "откроется после зачёта ДЗ"
        "attestation" -> "после аттестации в офисе"
        else -> "закрыто"
    }

    /**
     * Returns an empty string when iso is null or ChatTimeFormat.local yields null. Otherwise it
     * shows day.month, a literal "в", then 24-hour time.
     */
    fun shortDate(iso: String?): String =
        iso?.let { ChatTimeFormat.local(it) }?.format(
            DateTimeFormatter.ofPattern("dd.MM 'в' HH:mm", Locale("ru", "RU")),
        ) ?: ""

    /**
     * Serialized as {"courses":[...],"level":"..."}.
     */
    @Serializable
    private data class RequestBody(val courses: List<String>, val level: String)

    @Serializable
    private data class QuizBody(val answers: List<Int>)
}
