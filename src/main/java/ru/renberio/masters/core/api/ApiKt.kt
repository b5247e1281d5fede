@file:JvmName("ApiKt")

package ru.renberio.masters.core.api

import android.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Decodes a JWT payload without signature verification. */
fun decodeJwt(token: String): AuthClaims? {
    return try {
        // A token without a dot throws here and yields null.
        val part = token.split(".")[1]
        // JWT segments are base64url without padding.
        val bytes = Base64.decode(
            part,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        Api.json.decodeFromString(AuthClaims.serializer(), String(bytes, Charsets.UTF_8))
    } catch (_: Exception) {
        null
    }
}

/** Message from an ApiError body: handles {detail|message|error: "..."}
 *  and field errors {field: ["..."]}. */
fun ApiError.serverMessage(): String? = try {
    // A null body parses as empty text, throws, and yields null.
    val root = Api.json.parseToJsonElement(body ?: "") as? JsonObject
    val value = root?.get("detail") ?: root?.get("message") ?: root?.get("error")
        ?: root?.values?.firstOrNull()
    when (value) {
        is JsonPrimitive -> value.content
        is JsonArray ->
            (value.firstOrNull() as? JsonPrimitive)?.content
        else -> null
    }
} catch (_: Exception) {
    null
}

/** An ApiError with a 4xx status yields its server-provided message (413 gets
 *  a fixed hint about photo size), otherwise [fallback]. */
fun userFacingMessage(e: Throwable, fallback: String): String {
    if (e is ApiError) {
        // Checked before the 4xx range so this hint replaces any server message.
        if (e.status == 413) return "Фото слишком большие — уменьшите количество фото"
        if (e.status in 400..499) {
            e.serverMessage()?.takeIf { it.isNotBlank() }?.let { return it }
        }
    }
    return fallback
}

/** The same, called on the error itself. */
@JvmName("userFacingMessageOf")
fun Throwable.userFacingMessage(fallback: String): String = userFacingMessage(this, fallback)
