/*
 * Handles the master's own profile endpoints, each sending a request through Api and, where a body
 * returns, decoding it with Api.json. The avatar upload builds a multipart form by hand from a
 * field map and a file list before posting it.
 */
package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.MultipartFile

/**
 * Работа с собственным аккаунтом: профиль и аватар.
 */
internal object ProfileService {

    /** Свой профиль. */
    suspend fun fetchProfile(): MasterProfile {
        val text = Api.rawRequest("/masters/profile/", "GET", null, timeoutSec = 30L)
        // A blank body is replaced with {}, so empty text never reaches the decoder.
        return Api.json.decodeFromString<MasterProfile>(text.ifBlank { "{}" })
    }

    /**
     * Загрузить аватар (multipart). Возвращает URL нового аватара;
     * `null`, если сервер его не вернул.
     */
    suspend fun uploadAvatar(jpeg: ByteArray): String? {
        val files = listOf(
            MultipartFile("avatar", "avatar.jpg", "image/jpeg", jpeg),
        )
        val fields = emptyMap<String, String>()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (file in files) {
            // Each file becomes a form part carrying its field name, filename and bytes typed with
            // its MIME type.
            builder.addFormDataPart(
                file.fieldName, file.filename,
                file.data.toRequestBody(file.mimeType.toMediaType()),
            )
        }
        // Uses a 90-second timeout, three times the profile fetch's 30.
        val text = Api.rawRequest(
            "/masters/profile/avatar/", "POST",
            builder.build(),
            timeoutSec = 90L,
        )
        // A blank body decodes as {}, leaving avatarUrl null, which the caller receives.
        return Api.json.decodeFromString<AvatarResponse>(text.ifBlank { "{}" }).avatarUrl
    }

    /** Удалить аватар. */
    suspend fun deleteAvatar() {
        Api.requestVoid("/masters/profile/avatar/", "DELETE")
    }

    @Serializable
    private data class AvatarResponse(
        @SerialName("avatar_url") val avatarUrl: String? = null,
    )
}
