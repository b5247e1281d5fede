package ru.renberio.masters.features.auth

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.renberio.masters.core.api.Api

/**
 * HTTP-клиент онбординг-API (`onboard/app`) через OkHttp + kotlinx.serialization.
 *
 * Авторизация — onboardToken (Bearer), хранится в [SharedPreferences]. Любой
 * не-2xx с `detail` превращается в [OnboardFailure] с человеческим
 * текстом — его же показываем пользователю. Для запросов после старта 401/404
 * трактуем как «сессия потеряна» и сбрасываем токен.
 */
object OnboardApi {

    /** База онбординга. */
    const val BASE = "https://masters-platform.example/api/onboard/app"

    private const val PREFS = "masters_onboard"
    private const val TOKEN_KEY = "onboardToken"

    private var prefs: SharedPreferences? = null

    /** Инициализация — нужна для сохранения токена. */
    fun init(context: Context) {
        // Only the first context is kept, and its application context is used so no Activity is
        // retained.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    /** Текущий onboardToken (null — нет сохранённой сессии). */
    var token: String?
        get() = prefs?.getString(TOKEN_KEY, null)
        set(v) {
            // Before init() the setter does nothing and the getter returns null, so requests go
            // out without Authorization.
            val editor = prefs?.edit() ?: return
            if (v == null) editor.remove(TOKEN_KEY) else editor.putString(TOKEN_KEY, v)
            editor.apply()
        }

    // ── Endpoints ───────────────────────────────────────────────────────────────

    suspend fun meta(): ObMeta = decode(raw("meta"))

    suspend fun start(partner: JsonObject): ObState {
        val resp = decode<StartResponse>(raw("start", method = "POST", body = partner.toBody()))
        // The token is stored before returning, so every later call sends it as Bearer.
        token = resp.token
        return resp.state
    }

    suspend fun state(): ObState = decode(raw("state"))

    suspend fun form(answers: JsonObject): ObState =
        decode(raw("form", method = "POST", body = answers.toBody()))

    suspend fun email(email: String): ObState =
        decode(raw("email", method = "POST", body = buildJsonObject { put("email", email) }.toBody()))

    suspend fun verify(code: String): ObState =
        decode(raw("email/verify", method = "POST", body = buildJsonObject { put("code", code) }.toBody()))

    suspend fun pd(agree: JsonObject): ObState =
        decode(raw("pd", method = "POST", body = agree.toBody()))

    /** Залить видео (MP4) с длительностью в заголовке `x-duration`. */
    suspend fun video(file: File, durationSec: Int): ObState {
        // The whole file is read into memory before upload.
        val body = file.readBytes().toRequestBody("video/mp4".toMediaType())
        val headers = mapOf("x-duration" to durationSec.toString())
        return decode(raw("video", method = "POST", body = body, headers = headers, timeoutSec = 180))
    }

    /** Залить фото (jpeg). */
    suspend fun selfShot(jpeg: ByteArray): ObState =
        decode(raw("self", method = "POST", body = jpeg.toRequestBody("image/jpeg".toMediaType()), timeoutSec = 120))

    suspend fun offer(): ObOffer = decode(raw("offer"))

    /** Запросить код подписи. */
    suspend fun signCode(): ObState =
        decode(raw("sign/code", method = "POST", body = JsonObject(emptyMap()).toBody()))

    /** Подписать договор кодом. */
    suspend fun sign(code: String): ObState =
        decode(raw("sign", method = "POST", body = buildJsonObject { put("code", code) }.toBody(), timeoutSec = 60))

    /**
     * Начать онбординг заново: бэк выдаёт новый onboardToken.
     * Возвращает новое состояние.
     */
    suspend fun restart(): ObState {
        // Same response shape as start(): the new token replaces the old one in prefs.
        val resp = decode<StartResponse>(
            raw("restart", method = "POST", body = JsonObject(emptyMap()).toBody(), timeoutSec = 60)
        )
        token = resp.token
        return resp.state
    }

    // ── Сетевой слой ────────────────────────────────────────────────────────────

    /**
     * GET/POST к `onboard/app/<path>` с опциональным raw-телом (для видео и
     * фото отправляем байты как есть). 2xx → сырые байты; иначе — маппинг
     * ошибки в [OnboardFailure] (с `detail` с бэка или понятным fallback).
     */
    suspend fun raw(
        path: String,
        method: String = "GET",
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        timeoutSec: Long = 30,
    ): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE/$path")
            .apply {
                // The token is read from prefs on every request, so a token cleared after 401/404
                // stops being sent right away.
                token?.let { header("Authorization", "Bearer $it") }
                headers.forEach { (k, v) -> header(k, v) }
                // OkHttp rejects POST without a body and GET with one, so non-GET calls without a
                // body send "{}".
                val b = body ?: if (method != "GET") "{}".toRequestBody(Api.JSON_TYPE) else null
                method(method, b)
            }
            .build()
        // newBuilder() shares the base client's pool and settings; only the three timeouts change
        // per call. For example, video() gets 180 s for the whole call.
        val client = Api.http.newBuilder()
            .callTimeout(timeoutSec, TimeUnit.SECONDS)
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .writeTimeout(timeoutSec, TimeUnit.SECONDS)
            .build()
        val (status, bytes) = try {
            // The body is read inside use() so the response is always closed; a missing body
            // becomes an empty array.
            client.newCall(request).execute().use { resp -> resp.code to (resp.body?.bytes() ?: ByteArray(0)) }
        } catch (e: Exception) {
            // Any failure, including a timeout, is shown as a connection problem.
            throw OnboardFailure("Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.")
        }

        if (status !in 200..299) {
            // If the error body is not JSON or has no string `detail`, the result is null and the
            // fallback text with the status code is used.
            val detail = runCatching {
                Api.json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject["detail"]?.jsonPrimitive?.content
            }.getOrNull()
            // 401/404 на запросах после старта — сессия потеряна; чистим токен.
            if ((status == 401 || status == 404) && path != "start" && path != "meta") token = null
            throw OnboardFailure(detail ?: "Ошибка сервера ($status) — попробуйте ещё раз")
        }
        bytes
    }

    /** Декодирует байты в тип T; пустой/битый ответ → понятная ошибка. */
    private inline fun <reified T> decode(bytes: ByteArray): T = try {
        // A blank body becomes "{}", so types with required fields fail here with a readable
        // message.
        Api.json.decodeFromString<T>(bytes.toString(Charsets.UTF_8).ifBlank { "{}" })
    } catch (e: Exception) {
        throw OnboardFailure("Неожиданный ответ сервера — обновите приложение")
    }

    private fun JsonObject.toBody(): RequestBody =
        toString().toRequestBody(Api.JSON_TYPE)

    /**
     * Both fields are required; a response without token fails in decode().
     */
    @Serializable
    private data class StartResponse(val token: String, val state: ObState)
}
