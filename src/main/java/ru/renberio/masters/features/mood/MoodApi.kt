/*
 * Wraps the story endpoints: reading the feed and a story's viewers, marking a story seen,
 * reacting, deleting and uploading. Reads go through Api.rawRequest and decode with Api.json,
 * treating a blank body as an empty JSON object. Commands whose response is not needed use
 * Api.requestVoid. Uploads build a multipart form and add optional parts only when their values
 * are present.
 */
package ru.renberio.masters.features.mood

import java.io.File
import java.util.Locale
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import ru.renberio.masters.core.api.Api

object MoodApi {

    suspend fun feed(): MoodFeed =
        Api.json.decodeFromString(
            MoodFeed.serializer(),
            Api.rawRequest("/mood/feed", "GET", null, false, 30).ifBlank { "{}" },
        )

    suspend fun markSeen(id: Int) {
        Api.requestVoid("/mood/stories/$id/seen", method = "POST")
    }

    /**
     * Sends the emoji as JSON and returns the server's reaction field. The result is empty when
     * the body is blank or lacks the field.
     */
    suspend fun react(id: Int, emoji: String): String {
        val raw = Api.rawRequest(
            "/mood/stories/$id/react", "POST",
            Api.encode(ReactBody.serializer(), ReactBody(emoji)), false, 30,
        )
        return Api.json.decodeFromString(ReactResp.serializer(), raw.ifBlank { "{}" }).reaction
    }

    @Serializable private data class ReactBody(val emoji: String)

    /**
     * The default lets decoding succeed when the reaction field is absent.
     */
    @Serializable private data class ReactResp(val reaction: String = "")

    suspend fun delete(id: Int) {
        Api.requestVoid("/mood/stories/$id", method = "DELETE")
    }

    suspend fun viewers(id: Int): MoodViewers =
        Api.json.decodeFromString(
            MoodViewers.serializer(),
            Api.rawRequest("/mood/stories/$id/viewers", "GET", null, false, 30).ifBlank { "{}" },
        )

    suspend fun create(
        kind: String,
        file: File?,
        mime: String?,
        caption: String,
        background: String?,
        duration: Double?,
        onProgress: (Float) -> Unit,
    ) {
        // Only kind is always sent. The caption is trimmed and capped at 300 characters, and blank
        // captions, empty backgrounds and non-positive durations are left out. A duration of 12.34
        // is sent as "12.3".
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            addFormDataPart("kind", kind)
            if (caption.isNotBlank()) addFormDataPart("caption", caption.trim().take(300))
            if (!background.isNullOrEmpty()) addFormDataPart("background", background)
            // Fixed one-decimal format with US locale, independent of the device locale
            if (duration != null && duration > 0)
                addFormDataPart("duration", "%.1f".format(Locale.US, duration))
            // The file part needs both file and mime. Its name ends in mp4 only for kind "video"
            // and in jpg otherwise, and onProgress is handed to ProgressFileBody.
            if (file != null && mime != null)
                addFormDataPart(
                    "file",
                    "story." + (if (kind == "video") "mp4" else "jpg"),
                    ProgressFileBody(file, mime.toMediaType(), onProgress),
                )
        }.build()
        // The response body is ignored.
        Api.rawRequest("/mood/stories", "POST", body, false, 300)
    }

    /**
     * Fixed list of six emoji offered as reactions.
     */
    val REACTIONS = listOf("\u2764\ufe0f", "🔥", "👍", "😂", "👏", "😮")
}
