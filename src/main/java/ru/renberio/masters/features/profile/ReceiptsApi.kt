package ru.renberio.masters.features.profile

import java.util.ArrayList

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.FlexiblePage
import ru.renberio.masters.core.api.MultipartFile

/**
 * The receipts endpoints: the master's own receipt list and the upload that
 * posts a new receipt.
 */
object ReceiptsApi {
    /**
     * Every one of the master's receipts. Accepts either a bare JSON array or a
     * page envelope, following `next` links until there are none.
     */
    suspend fun listReceipts(): List<Receipt> {
        val results = ArrayList<Receipt>()
        var url: String? = "/receipts/"
        while (url != null) {
            val raw = Api.rawRequest(url, "GET", null, false, 30L)
            val element = Api.json.parseToJsonElement(raw)
            // A bare array has no next link, so decoding it ends the loop after one request.
            url = if (element is JsonArray) {
                results.addAll(Api.json.decodeFromJsonElement(ListSerializer(Receipt.serializer()), element))
                null
            } else {
                val page = Api.json.decodeFromJsonElement(FlexiblePage.serializer(Receipt.serializer()), element)
                results.addAll(page.results)
                // A null next ends paging. Otherwise its value is passed unchanged as the next
                // request's URL.
                page.next
            }
        }
        return results
    }

    /**
     * Posts a new receipt: the JPEG goes up as the multipart `receipt` field
     * (file name `receipt.jpg`) alongside the form fields `sum` (formatted with
     * no trailing ".0" for whole numbers), `currency` when given and `note` only
     * when non-empty. Returns the created receipt.
     */
    suspend fun submitReceipt(
        sum: Double,
        photo: ByteArray,
        note: String?,
        currency: String? = null,
    ): Receipt {
        // Whole sums drop the fraction: 500.0 sends "500", while 12.5 sends "12.5".
        val fields = mutableMapOf("sum" to trimmedNumber(sum))
        if (currency != null) fields["currency"] = currency
        // An empty note is left out entirely rather than sent as an empty field.
        if (!note.isNullOrEmpty()) fields["note"] = note

        val files = listOf(
            MultipartFile(
                fieldName = "receipt",
                filename = "receipt.jpg",
                mimeType = "image/jpeg",
                data = photo,
            ),
        )

        // FORM makes the body multipart/form-data, which the receipt file part needs.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (file in files) {
            builder.addFormDataPart(
                file.fieldName,
                file.filename,
                file.data.toRequestBody(file.mimeType.toMediaType()),
            )
        }
        val body = builder.build()
        val raw = Api.rawRequest("/receipts/", "POST", body, false, 90L)
        // A blank response body is parsed as an empty JSON object instead of an empty string.
        return Api.json.decodeFromString(Receipt.serializer(), raw.ifBlank { "{}" })
    }

    /** Formats a whole number as "500" (no trailing ".0"), else the plain string. */
    private fun trimmedNumber(value: Double): String =
        if (value == Math.rint(value)) value.toLong().toString() else value.toString()
}
