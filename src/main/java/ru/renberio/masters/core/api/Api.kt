package ru.renberio.masters.core.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Typed HTTP client.
 *
 * - Relative paths resolve against [ApiConfig]; on a transport failure it switches
 *   to the next base and resends once.
 * - Sends `Authorization: Bearer <access>`; on a 401 it refreshes ONCE via
 *   `/users/token/refresh/` (mutex-deduped) and replays; only a hard 400/401/403 on
 *   the refresh endpoint signs the session out.
 * - Paths are relative or absolute (page `next` URLs).
 */
object Api {

    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false // omit null fields when encoding
        encodeDefaults = true
    }

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val refreshMutex = Mutex()
    private var inFlight: CompletableDeferred<String>? = null

    // ───── Core send ─────

    /** True for a transport failure worth failing over. */
    private fun isUnreachable(e: Throwable): Boolean = e is IOException

    /**
     * Any path starting with "http" is used as-is (for example a page's next URL). Otherwise
     * "/users/" becomes the base plus "/users/".
     */
    private fun url(path: String): String =
        if (path.startsWith("http")) path else ApiConfig.apiBase + path

    private suspend fun send(
        path: String,
        method: String,
        body: RequestBody?,
        skipAuth: Boolean,
        timeoutSec: Long,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val reqBuilder = Request.Builder().url(url(path))
        if (!skipAuth) {
            TokenStore.access?.let { reqBuilder.header("Authorization", "Bearer $it") }
        }
        // Feature flag header sent with every request.
        reqBuilder.header("X-Client-Features", "circle")
        val needsBody = method != "GET" && method != "HEAD"
        // OkHttp needs a body for methods such as POST, PUT and PATCH and rejects one on GET/HEAD,
        // so "{}" is sent when none is given.
        reqBuilder.method(method, body ?: if (needsBody) "{}".toRequestBody(JSON_TYPE) else null)

        // 30 seconds is the default. Any other value gets a derived client with an overall
        // callTimeout; the base client is left unchanged.
        val client = if (timeoutSec != 30L) {
            http.newBuilder().callTimeout(timeoutSec, TimeUnit.SECONDS).build()
        } else http
        client.newCall(reqBuilder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The status is returned rather than thrown so raw() can decide on refresh and errors.
            resp.code to text
        }
    }

    /** Low-level: returns the raw response text. Handles failover + 401-once-refresh+replay. */
    suspend fun rawRequest(
        path: String,
        method: String = "GET",
        body: RequestBody? = null,
        skipAuth: Boolean = false,
        timeoutSec: Long = 30,
    ): String = raw(path, method, body, skipAuth, timeoutSec)

    private suspend fun raw(
        path: String,
        method: String,
        body: RequestBody?,
        skipAuth: Boolean,
        timeoutSec: Long,
    ): String {
        // Transparent failover: transport failure → switch to next domain → resend once.
        var (status, text) = try {
            send(path, method, body, skipAuth, timeoutSec)
        } catch (e: Exception) {
            // Failover applies only to IOExceptions, and only when switchIfDown() reports a
            // switch. A failure on the second base propagates.
            if (isUnreachable(e) && ApiConfig.switchIfDown()) {
                send(path, method, body, skipAuth, timeoutSec)
            } else {
                throw e
            }
        }

        // The replay happens at most once. A second 401 falls through to ApiError, and the replay
        // gets no failover.
        if (status == 401 && !skipAuth) {
            refresh() // throws ApiError(401) if the session is dead
            val replay = send(path, method, body, skipAuth, timeoutSec)
            status = replay.first
            text = replay.second
        }

        if (status !in 200..299) throw ApiError(status, text)
        return text
    }

    /**
     * One-shot token refresh used after a 401. Concurrent 401s share ONE refresh
     * call. Only a hard 400/401/403 on the refresh endpoint clears tokens and signs
     * the user out; a transient failure throws but keeps the session.
     */
    suspend fun refresh(): String {
        @Serializable
        data class Body(val refresh: String)

        @Serializable
        data class Resp(val access: String, val refresh: String? = null)

        // The mutex guards only the inFlight slot, never the network call. The first caller
        // becomes the owner; every later caller gets the same deferred until the slot is cleared.
        val (deferred, isOwner) = refreshMutex.withLock {
            val existing = inFlight
            if (existing != null) {
                existing to false // someone else is refreshing — await their result
            } else {
                val d = CompletableDeferred<String>()
                inFlight = d
                d to true
            }
        }
        // Non-owners receive the owner's access token, or the same exception if the owner's
        // refresh fails.
        if (!isOwner) return deferred.await()

        return try {
            // A missing refresh token throws ApiError(401), which the catch treats as a hard
            // failure and signs the user out.
            val refreshToken = TokenStore.refresh ?: throw ApiError(401, "no refresh")
            // skipAuth=true stops a 401 from the refresh endpoint from re-entering refresh().
            val text = rawRequest(
                path = "/users/token/refresh/",
                method = "POST",
                body = encode(Body.serializer(), Body(refreshToken)),
                skipAuth = true,
                timeoutSec = 30,
            )
            // A blank body becomes "{}" and then fails on the required access field. That is not
            // an ApiError, so tokens are kept.
            val resp = json.decodeFromString(Resp.serializer(), text.ifBlank { "{}" })
            // When the response has no new refresh token, the current one is stored again.
            TokenStore.save(resp.access, resp.refresh ?: refreshToken)
            deferred.complete(resp.access)
            resp.access
        } catch (e: Exception) {
            // Only these statuses clear the session. IOExceptions, 5xx responses and decode errors
            // keep the tokens.
            if (e is ApiError && e.status in setOf(400, 401, 403)) {
                TokenStore.clear()
                Session.hardFailure()
            }
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // The slot is cleared under the lock after completion, so a 401 arriving later starts
            // a fresh refresh.
            refreshMutex.withLock { inFlight = null }
        }
    }

    val JSON_TYPE: MediaType = "application/json".toMediaType()

    // ───── Typed helpers ─────

    fun <B> encode(serializer: KSerializer<B>, body: B): RequestBody =
        json.encodeToString(serializer, body).toRequestBody(JSON_TYPE)

    @Suppress("UNCHECKED_CAST")
    inline fun <reified R : Any> decode(text: String): R {
        // Unit skips parsing, so empty or non-JSON success bodies are accepted.
        if (R::class == Unit::class) return Unit as R
        // A blank body decodes as "{}", which works only for types whose fields all have defaults.
        return json.decodeFromString<R>(text.ifBlank { "{}" })
    }

    /** GET → typed R. */
    suspend inline fun <reified R : Any> request(
        path: String,
        method: String = "GET",
        skipAuth: Boolean = false,
        timeoutSec: Long = 30,
    ): R {
        val text = rawRequest(path, method, null, skipAuth, timeoutSec)
        return decode(text)
    }

    /** Method + typed body → typed R. */
    suspend inline fun <reified B, reified R : Any> request(
        path: String,
        method: String,
        body: B,
        skipAuth: Boolean = false,
        timeoutSec: Long = 30,
    ): R {
        val text = rawRequest(path, method, encode(serializer(), body), skipAuth, timeoutSec)
        return decode(text)
    }

    /** Send a typed body but discard the response (PATCH/DELETE etc.). */
    suspend inline fun <reified B> requestVoid(
        path: String,
        method: String,
        body: B,
        skipAuth: Boolean = false,
        timeoutSec: Long = 30,
    ) {
        rawRequest(path, method, encode(serializer(), body), skipAuth, timeoutSec)
    }

    /** No-body request, discard response (DELETE/POST-less). */
    suspend fun requestVoid(
        path: String,
        method: String = "GET",
        skipAuth: Boolean = false,
        timeoutSec: Long = 30,
    ) {
        rawRequest(path, method, null, skipAuth, timeoutSec)
    }

    /** Convenience: send a JsonObject, return the response as a JsonElement. */
    suspend fun requestJson(path: String, method: String, body: JsonObject): JsonElement {
        val text = rawRequest(
            path,
            method,
            json.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_TYPE),
            false,
            30,
        )
        return json.parseToJsonElement(text.ifBlank { "{}" })
    }

    /**
     * Fetch a list that the backend returns EITHER as a bare array OR as a
     * `{results, next}` envelope, following `next` links until exhausted.
     */
    suspend inline fun <reified E> fetchAllPages(path: String): List<E> {
        val all = ArrayList<E>()
        var next: String? = path
        while (next != null) {
            val text = rawRequest(next, "GET", null, false, 30)
            val element = json.parseToJsonElement(text)
            // A bare array is treated as the whole list, and paging stops.
            if (element is JsonArray) {
                all += json.decodeFromJsonElement(ListSerializer(serializer<E>()), element)
                break
            }
            val page = json.decodeFromJsonElement(
                FlexiblePage.serializer(serializer<E>()), element
            )
            all += page.results
            // A null next ends the loop.
            next = page.next
        }
        return all
    }

    // ───── Multipart ─────

    /**
     * Multipart request with form fields + file parts. Returns the typed JSON
     * response.
     */
    suspend inline fun <reified R : Any> multipart(
        path: String,
        method: String = "PATCH",
        fields: Map<String, String> = emptyMap(),
        files: List<MultipartFile> = emptyList(),
    ): R {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            files.forEach { f ->
                addFormDataPart(
                    f.fieldName,
                    f.filename,
                    f.data.toRequestBody(f.mimeType.toMediaType()),
                )
            }
        }.build()
        // Uploads get 90 seconds for the whole call instead of 30.
        val text = rawRequest(path, method, body, false, timeoutSec = 90)
        return decode(text)
    }
}
