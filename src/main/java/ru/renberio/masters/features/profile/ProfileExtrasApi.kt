package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable
import ru.renberio.masters.core.api.Api

/**
 * Доп. эндпоинты профиля:
 *  - POST /masters/profile/phone/   -> { phone }
 *  - GET  /masters/documents        -> { documents: [...] }
 */
object ProfileExtrasApi {

    @Serializable
    private data class PhoneBody(val phone: String)

    /**
     * The default lets a reply without "phone" still decode.
     */
    @Serializable
    private data class PhoneResponse(val phone: String = "")

    /** Сохранить телефон, вернуть телефон из ответа сервера. */
    suspend fun setPhone(phone: String): String {
        val body = Api.encode(PhoneBody.serializer(), PhoneBody(phone))
        val raw = Api.rawRequest("/masters/profile/phone/", "POST", body, false, 30L)
        /**
         * A blank body is parsed as "{}", so the phone falls back to its default instead of
         * decoding throwing.
         */
        return Api.json.decodeFromString(PhoneResponse.serializer(), raw.ifBlank { "{}" }).phone
    }

    @Serializable
    private data class DocsResponse(val documents: List<MasterDocument> = emptyList())

    /** Список загруженных документов. Бэк возвращает оболочку {"documents": [...]}. */
    suspend fun documents(): List<MasterDocument> {
        val raw = Api.rawRequest("/masters/documents", "GET", null, false, 30L)
        /**
         * Same fallback: a blank body yields an empty list.
         */
        return Api.json.decodeFromString(DocsResponse.serializer(), raw.ifBlank { "{}" }).documents
    }
}
