package ru.renberio.masters.features.home

import android.content.Context

import java.time.OffsetDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.RequestBody.Companion.toRequestBody

import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiError

/**
 * Трекер геолокации на смене: пока токен есть, каждые ~5 мин делает
 * [LocationOnce.current] и шлёт `POST /dispatch/location-ping`.
 *
 * Останавливается через [stop], при наступлении времени закрытия смены, при ответе сервера
 * shift_open:false или при 403. Сбой GPS/сети на одном тике не останавливает трекер —
 * ждём следующего тика.
 */
object ShiftTracker {
    /**
     * 290 000 ms is 4 min 50 s. Each delay starts after a beat finishes, so the real period is
     * that plus the request time.
     */
    private const val INTERVAL_MS = 290_000L    // ~5 мин
    private var job: Job? = null
    /**
     * SupervisorJob keeps the scope usable after a failed or cancelled loop, so start can launch
     * again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var token: String? = null
    private var closesAt: OffsetDateTime? = null

    /**
     * Running means a token is set, not that the job is alive.
     */
    val isRunning: Boolean get() = token != null

    fun start(ctx: Context, token: String, closesAt: String? = null) {
        this.token = token
        // An unparseable closesAt becomes null, so there is no time limit.
        this.closesAt = closesAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        val appCtx = ctx.applicationContext
        // Cancelling the previous loop ensures only one loop pings at a time.
        job?.cancel()
        job = scope.launch {
            // The first ping goes out immediately; the delay comes after it.
            while (isActive) {
                val keep = beat(appCtx)
                if (!keep) break
                delay(INTERVAL_MS)
            }
        }
    }

    /** Запускает цикл, если токен есть, а трекер ещё не работает. */
    fun resumeIfNeeded(ctx: Context, token: String?, closesAt: String? = null) {
        if (token != null && !isRunning) start(ctx, token, closesAt)
    }

    fun stop() {
        token = null
        closesAt = null
        job?.cancel()
        job = null
    }

    /** true — продолжать цикл, false — смены больше нет, стоп насовсем. */
    private suspend fun beat(ctx: Context): Boolean {
        // не стучаться за пределы смены
        val end = closesAt
        if (end != null && OffsetDateTime.now() >= end) { stop(); return false }
        // The token is null if stop ran between ticks.
        val tk = token ?: return false
        val (lat, lng) = LocationOnce.current(ctx) ?: return true   // GPS замолчал — ловим на след. тике

        val json = buildJsonObject {
            put("token", tk)
            put("lat", lat)
            put("lng", lng)
        }

        val resp = try {
            val body = json.toString().toRequestBody(Api.JSON_TYPE)
            Api.rawRequest("/dispatch/location-ping", "POST", body, skipAuth = false, timeoutSec = 15)
        } catch (e: ApiError) {
            // 403 — смены уже нет на сервере, стоп насовсем. Прочие сбои — до следующего тика.
            if (e.status == 403) { stop(); return false }
            // Any status other than 403 keeps the loop going until the next tick.
            return true
        } catch (_: Exception) { return true }

        // сервер вернул shift_open:false — смена закрыта, останавливаем цикл
        val shiftStillOpen = runCatching {
            (Api.json.parseToJsonElement(resp) as JsonObject)["shift_open"]?.jsonPrimitive?.booleanOrNull
        }.getOrNull()
        // Only an explicit false stops the loop. A missing field or an unparseable body gives null
        // and keeps it running.
        if (shiftStillOpen == false) { stop(); return false }

        return true
    }
}
