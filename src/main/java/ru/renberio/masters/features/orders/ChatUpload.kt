/*
 * Uploads a picked image to an order chat room as a multipart form POST. uploadImage builds the
 * form from one text field and one file part and sends it through Api.rawRequest. It then parses
 * the reply as JSON only to validate it, so a malformed reply throws a decoding exception.
 */
package ru.renberio.masters.features.orders

import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.renberio.masters.core.api.Api

/**
 * Отправка изображения в чат заказа: мульти-часть `attachment_type` +
 * `file` на `/chat/room/{room_id}/attachment`.
 */
object ChatUpload {
    suspend fun uploadImage(roomId: Int, file: PickedMedia) {
        val path = "/chat/room/$roomId/attachment"
        val fields = mapOf("attachment_type" to "image")
        val files = listOf(file.asMultipartFile("file"))
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (part in files) {
            // Each file part uses its own field name, file name and MIME type, and that MIME type
            // becomes the request body's content type.
            builder.addFormDataPart(
                part.fieldName,
                part.filename,
                part.data.toRequestBody(part.mimeType.toMediaType()),
            )
        }
        val body = builder.build()
        val response = Api.rawRequest(path, "POST", body, false, 90L)
        // Ответ только проверяется на корректный JSON; пустой считается «{}».
        Api.json.decodeFromString(JsonElement.serializer(), response.ifBlank { "{}" })
    }
}
