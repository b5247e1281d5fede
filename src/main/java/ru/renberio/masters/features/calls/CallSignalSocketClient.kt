package ru.renberio.masters.features.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.api.decodeJwt

/**
 * Сокет сигналинга звонков `${wsOrigin}/ws/calls/`. Каждый кадр несёт access-токен
 * (как в чате); PING сразу после открытия и раз в 30 с. После обрыва —
 * переподключение с растущей задержкой (1…8 с), пока клиент [active].
 * [generation] растёт с каждым новым сокетом: колбэки старого игнорируются.
 */
object CallSignalSocketClient {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val client: OkHttpClient get() = Api.http

    @Volatile var active = false
        private set
    @Volatile var generation = 0
        private set
    @Volatile var socket: WebSocket? = null

    private var attempt = 0
    private var openJob: Job? = null
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null

    fun connect() {
        if (active) return
        active = true
        openSocket()
    }

    fun disconnect() {
        active = false
        generation++
        openJob?.cancel()
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        socket?.close(1000, null)
        socket = null
    }

    fun openSocket() {
        val gen = ++generation
        socket?.cancel()
        socket = null
        openJob?.cancel()
        openJob = scope.launch { openSocketJob(gen) }
    }

    /** Кладёт в кадр текущий токен; false — сокета нет или он уже закрывается. */
    fun send(msg: CallSignalMessage): Boolean {
        val ws = socket ?: return false
        return ws.send(Api.json.encodeToString(CallSignalMessage.serializer(), msg.copy(token = TokenStore.access)))
    }

    /** Обновляет access-токен, если до его истечения меньше минуты; ошибка обновления не мешает. */
    suspend fun ensureFreshAccessToken() {
        val tok = TokenStore.access ?: return
        val claims = decodeJwt(tok) ?: return
        if (claims.exp - System.currentTimeMillis() / 1000.0 < 60) runCatching { Api.refresh() }
    }

    internal fun onOpen(gen: Int, ws: WebSocket) {
        if (gen != generation) return
        attempt = 0
        val ping = Api.json.encodeToString(
            CallSignalMessage.serializer(),
            CallSignalMessage("PING", token = TokenStore.access),
        )
        ws.send(ping)
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch { startHeartbeatJob(gen, ws, ping) }
    }

    internal fun onClosed(gen: Int) {
        if (gen != generation) return
        heartbeatJob?.cancel()
        socket = null
        if (!active) return
        attempt++
        reconnectJob?.cancel()
        reconnectJob = scope.launch { scheduleReconnectJob(minOf(attempt, 8) * 1000L) }
    }
}

/** Слушатель одного сокета поколения [gen]: кадры уходят в [CallEngine] на главном потоке. */
internal class CallSignalWebSocketListener(private val gen: Int) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        CallSignalSocketClient.scope.launch { CallSignalSocketClient.onOpen(gen, webSocket) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Unparsable frames are dropped on the socket thread.
        val msg = runCatching { Api.json.decodeFromString(CallSignalMessage.serializer(), text) }.getOrNull() ?: return
        CallSignalSocketClient.scope.launch {
            if (gen == CallSignalSocketClient.generation) CallEngine.handleSignal(msg)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        CallSignalSocketClient.scope.launch { CallSignalSocketClient.onClosed(gen) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        CallSignalSocketClient.scope.launch { CallSignalSocketClient.onClosed(gen) }
    }
}
