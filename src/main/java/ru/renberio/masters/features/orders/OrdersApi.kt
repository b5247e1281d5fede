package ru.renberio.masters.features.orders

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.FlexiblePage
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderStatus

/**
 * Endpoints for orders: listing, status changes, completion and diagnostics.
 */
object OrdersApi {

    /** Body for `update_status_from_bot`. */
    @Serializable
    private data class StatusBody(val status: String)

    @Serializable
    private data class OnPlaceBody(val status: String, val lat: Double, val lng: Double)

    @Serializable
    private data class MasterOnPlaceBody(
        @SerialName("order_id") val orderId: Int,
    )

    /**
     * Everything the completion sheet collected, ready to post as `ready_reports` photos plus `total` /
     * `expense` / `incoming_payment_methods` text fields. [check] is the numeric total; [kaspiSubtype], when
     * set, is sent instead of [paymentMethod].
     */
    class CloseOrderInput(
        val check: Double,
        val expenses: Double,
        val paymentMethod: String,
        val kaspiSubtype: String?,
        val notes: String,
        val photos: List<PickedMedia>,
    )

    /**
     * The full order list, following the page `next` links. The server may answer with either a bare array
     * or a paginated page.
     */
    suspend fun listOrders(): List<Order> {
        val results = mutableListOf<Order>()
        var path = "/orders/"
        while (true) {
            val raw = Api.rawRequest(path)
            val root = Api.json.parseToJsonElement(raw)
            val next: String?
            if (root is JsonArray) {
                // A bare array carries no next link, so the loop stops after this response.
                results += Api.json.decodeFromJsonElement(ListSerializer(Order.serializer()), root)
                next = null
            } else {
                val page = Api.json.decodeFromJsonElement(FlexiblePage.serializer(Order.serializer()), root)
                results += page.results
                next = page.next
            }
            // Each page's results are appended in order, and the loop ends on the first page whose
            // next link is null.
            if (next == null) return results
            // The next link is used verbatim as the path for the following request.
            path = next
        }
    }

    /** `GET /orders/{id}`. */
    suspend fun getOrder(id: Int): Order =
        Api.json.decodeFromString(Order.serializer(), Api.rawRequest("/orders/$id").ifBlank { "{}" })

    /** New → Accepted. */
    suspend fun acceptOrder(id: Int) {
        Api.rawRequest("/orders/$id/update_status_from_bot/",
            method = "PATCH", body = Api.encode(StatusBody.serializer(), StatusBody(OrderStatus.Accepted.title)))
    }

    /**
     * Explicit refusal of a new order before it was accepted.
     */
    suspend fun declineNewOrder(id: Int) {
        Api.rawRequest("/orders/$id/update_status_from_bot/",
            method = "PATCH",
            body = Api.encode(StatusBody.serializer(), StatusBody(OrderStatus.DidNotAccept.title)))
    }

    /** Refuse an already accepted visit, sending the current master when known. */
    suspend fun refuseAcceptedOrder(orderId: Int, currentMasterId: Int?) {
        val body = buildJsonObject {
            put("status", OrderStatus.MasterRefusal.title)
            // The master field is included only when the current master id is known.
            currentMasterId?.let { put("master", it) }
        }
        Api.requestJson("/orders/$orderId", method = "PATCH", body = body)
    }

    /**
     * Mark "на пути" with the current fix, if any; missing coordinates are sent as null.
     */
    suspend fun markEnRoute(orderId: Int, lat: Double?, lng: Double?) {
        val body = buildJsonObject {
            // The keys are always present, with explicit JSON nulls when there is no fix, rather
            // than being omitted.
            put("lat", lat?.let { JsonPrimitive(it) } ?: JsonNull)
            put("lng", lng?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        Api.requestJson("/dispatch/orders/$orderId/en-route", method = "POST", body = body)
    }

    /** Push the master's live GPS fix as `lat`/`lng`, plus `order_id` when [orderId] is given. */
    suspend fun sendLocation(lat: Double, lng: Double, orderId: Int?) {
        Api.rawRequest("/dispatch/location", method = "POST",
            body = Api.encode(
                LocationBody.serializer(),
                LocationBody(lat = lat, lng = lng, orderId = orderId),
            ))
    }

    @Serializable
    private data class LocationBody(
        val lat: Double, val lng: Double,
        @SerialName("order_id") val orderId: Int? = null,
    )

    /**
     * "на месте" — the master reached the client. Flips the status with the current fix, then notifies
     * `/orders/master_on_place/`. That second call is best-effort: its failure must not undo the successful
     * status transition.
     */
    suspend fun markOnPlace(orderId: Int, lat: Double, lng: Double) {
        Api.rawRequest("/orders/$orderId/update_status_from_bot/",
            method = "PATCH", body = Api.encode(OnPlaceBody.serializer(),
                OnPlaceBody(status = OrderStatus.InProgress.title, lat = lat, lng = lng)))
        /**
         * The status PATCH above has already succeeded by this point. Any failure of this
         * notification is swallowed so that the caller still sees success.
         */
        runCatching {
            Api.rawRequest("/orders/master_on_place/", method = "POST",
                body = Api.encode(MasterOnPlaceBody.serializer(),
                    MasterOnPlaceBody(orderId = orderId)))
        }
    }

    /**
     * To complex diagnostics: PATCH `diagnostic_reports` photos + fields as multipart, then switch the status
     * to complex diagnostics through `update_status_from_bot`.
     */
    suspend fun sendToDiagnostics(
        orderId: Int,
        currentMasterId: Int?,
        photos: List<PickedMedia>,
        notes: String?,
        agreement: DiagAgreement = DiagAgreement(),
    ) {
        val fields = buildMap {
            // This status goes out in the multipart fields and is then sent again through the
            // status action below.
            put("status", OrderStatus.ComplexDiagnostics.title)
            currentMasterId?.let { put("master", it.toString()) }
            // Null and empty notes are both left out of the form.
            notes?.takeIf { it.isNotEmpty() }?.let { put("notes", it) }
            // Prepayment / price / note of the diagnostics agreement; only set values are sent.
            agreement.prepayment?.let { put("diag_prepayment", trimmedNumber(it)) }
            agreement.price?.let { put("diag_price", trimmedNumber(it)) }
            if (agreement.note.isNotEmpty()) put("diag_note", agreement.note)
        }
        val files = photos.map { it.asMultipartFile("diagnostic_reports") }
        // Text fields are added before the photo parts, each photo under the field name it was
        // mapped with.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (file in files) {
            builder.addFormDataPart(file.fieldName, file.filename, file.data.toRequestBody(file.mimeType.toMediaType()))
        }
        // If this multipart PATCH throws, the status action below is never called, and the order
        // keeps its previous status.
        val raw = Api.rawRequest("/orders/$orderId", "PATCH", builder.build(), false, 90L)
        // The reply is parsed only to make sure it is JSON, and a blank body counts as an empty
        // object. A body that is not JSON throws even though the PATCH went through.
        Api.json.decodeFromString(JsonElement.serializer(), raw.ifBlank { "{}" })
        // Then set the status through the dedicated status action as well.
        Api.rawRequest(
            "/orders/$orderId/update_status_from_bot/",
            method = "PATCH",
            body = Api.encode(StatusBody.serializer(), StatusBody(OrderStatus.ComplexDiagnostics.title)),
        )
    }

    /** Re-send just the diagnostics agreement (prepayment / price / note) as a plain JSON PATCH; unset
     *  prepayment / price are sent as null. */
    suspend fun updateDiagAgreement(orderId: Int, a: DiagAgreement) {
        val body = buildJsonObject {
            // The trimmed number is wrapped as a JSON string such as "4000", not as a JSON number.
            put("diag_prepayment", a.prepayment?.let { JsonPrimitive(trimmedNumber(it)) } ?: JsonNull)
            put("diag_price",      a.price?.let { JsonPrimitive(trimmedNumber(it)) } ?: JsonNull)
            // The note is always sent here, even when empty. The multipart path leaves it out when
            // empty.
            put("diag_note",       a.note)
        }
        Api.requestJson("/orders/$orderId", method = "PATCH", body = body)
    }

    /**
     * `POST /orders/{id}/dobor/`; an empty response body is decoded as `{}`.
     */
    suspend fun doborOrder(id: Int): Order =
        Api.json.decodeFromString(Order.serializer(), Api.rawRequest("/orders/$id/dobor/", method = "POST").ifBlank { "{}" })

    /**
     * Close the order with the check and photos as a multipart PATCH: `ready_reports` photos plus text fields.
     * Status is "Ready", or "Master refusal" when the check is zero.
     */
    suspend fun closeOrder(id: Int, input: CloseOrderInput) {
        // The check is compared exactly, so only 0.0 closes as a master refusal. Any other amount,
        // even 0.01, closes as Ready.
        val status = if (input.check == 0.0) OrderStatus.MasterRefusal else OrderStatus.Ready
        val fields = buildMap {
            put("status", status.title)
            // Whole amounts are sent without a fraction, so 4000.0 becomes "4000" and 1.5 stays
            // "1.5".
            put("total", trimmedNumber(input.check))
            put("expense", trimmedNumber(input.expenses))
            // A set Kaspi subtype replaces the payment method in the same field. The two are never
            // sent together.
            put("incoming_payment_methods", input.kaspiSubtype ?: input.paymentMethod)
            if (input.notes.isNotEmpty()) put("notes", input.notes)
        }
        val files = input.photos.map { it.asMultipartFile("ready_reports") }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            builder.addFormDataPart(key, value)
        }
        for (file in files) {
            builder.addFormDataPart(file.fieldName, file.filename, file.data.toRequestBody(file.mimeType.toMediaType()))
        }
        val raw = Api.rawRequest("/orders/$id", "PATCH", builder.build(), false, 90L)
        // A blank reply is accepted as an empty object. A reply that is not JSON throws after the
        // server has already taken the PATCH.
        Api.json.decodeFromString(JsonElement.serializer(), raw.ifBlank { "{}" })
    }

    /** Strip a redundant fractional part: 4000.0 → "4000", 1.5 → "1.5". */
    fun trimmedNumber(value: Double): String =
        if (value == kotlin.math.truncate(value)) value.toLong().toString() else value.toString()
}
