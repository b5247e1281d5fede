/*
 * Builds a multipart form from ordered text fields and file parts, posts it through the shared Api
 * and checks that the reply parses as JSON.
 */
package ru.renberio.masters.features.orders

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.JsonElement
import ru.renberio.masters.core.api.Api

/** Receipts of an order. */
object ReceiptsApi {

    /** POST `/receipts/` multipart: `sum`, optional `note`, `receipt` photo (90 s timeout). */
    suspend fun submitReceipt(sum: Double, photo: PickedMedia, note: String?) {
        // linkedMapOf keeps insertion order, so the sum part comes before the note.
        val fields = linkedMapOf("sum" to OrdersApi.trimmedNumber(sum))
        if (!note.isNullOrEmpty()) fields["note"] = note
        val files = listOf(photo.asMultipartFile("receipt"))
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (file in files) {
            builder.addFormDataPart(
                file.fieldName, file.filename, file.data.toRequestBody(file.mimeType.toMediaType()),
            )
        }
        val json = Api.rawRequest("/receipts/", "POST", builder.build(), false, 90L)
        // The decoded result is dropped: decoding only makes a non-JSON reply throw, while a blank
        // reply passes as {}.
        Api.json.decodeFromString(JsonElement.serializer(), json.ifBlank { "{}" })
    }
}
