/*
 * Calls the support chat endpoint: GET decodes a JSON list of messages, and POST sends text in a
 * one-field JSON body and decodes the returned message.
 */
package ru.renberio.masters.features.support

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ru.renberio.masters.core.api.Api

object SupportApi {
    @Serializable
    private data class Body(val message: String)

    suspend fun listMessages(): List<SupportMessage> =
        Api.json.decodeFromString(
            ListSerializer(SupportMessage.serializer()),
            Api.rawRequest("/support/chat", "GET", null, false, 30L).ifBlank { "[]" },
        )

    suspend fun sendMessage(message: String): SupportMessage =
        Api.json.decodeFromString(
            SupportMessage.serializer(),
            Api.rawRequest(
                "/support/chat",
                "POST",
                Api.encode(Body.serializer(), Body(message)),
                false,
                60L,
            ).ifBlank { "{}" },
        )
}
