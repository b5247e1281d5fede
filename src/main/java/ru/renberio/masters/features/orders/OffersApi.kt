package ru.renberio.masters.features.orders

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api

object OffersApi {
    @Serializable
    data class Answer(
        val ok: Boolean = false,
        @SerialName("order_id") val orderId: Int? = null,
    )

    suspend fun mine(): List<DispatchOffer> {
        val raw = Api.rawRequest("/dispatch/offers/mine", "GET", null, false, 30L)
        return Api.json.decodeFromString(
            ListSerializer(DispatchOffer.serializer()),
            raw.ifBlank { "[]" },
        )
    }

    suspend fun answer(id: Int, accept: Boolean): Answer {
        val action = if (accept) "accept" else "decline"
        // For example, id 42 with accept = true posts to /dispatch/offers/42/accept.
        val raw = Api.rawRequest("/dispatch/offers/$id/$action", "POST", null, false, 30L)
        // A blank body is read as "{}", which decodes to the defaults: ok = false, orderId = null.
        return Api.json.decodeFromString(Answer.serializer(), raw.ifBlank { "{}" })
    }
}
