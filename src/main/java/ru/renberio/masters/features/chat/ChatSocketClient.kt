/*
 * Keeps one token-authenticated WebSocket open per chat room and turns outgoing actions into JSON
 * frames that each carry the current access token. connect() checks the token and then opens a
 * socket. The Listener moves each OkHttp callback onto the scope, where it updates the shared ws,
 * open and attempt state and either starts the heartbeat or hands off to handleClose for a delayed
 * retry. The send methods return false while no socket is open or no token is stored, and nothing
 * is queued. disconnect() sets closedByCaller, which the pending connect and retry coroutines
 * check before they open anything.
 */
package ru.renberio.masters.features.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.api.decodeJwt

/**
 * Room WebSocket client.
 *
 * Frames are parsed in the socket callback; only the resulting [ChatIncomingEvent]
 * is delivered to [onEvent] from [scope]. Stale-socket guarded: a superseded
 * connection's callbacks may not mutate the newer one (`webSocket === ws` checks).
 * Heartbeat PING every 30 s; reconnect with a growing delay (1,2,…,8 s) after
 * the socket closes or fails.
 */
class ChatSocketClient(
    private val roomId: Int,
    private val scope: CoroutineScope,
) {
    var onEvent: ((ChatIncomingEvent) -> Unit)? = null
    var onConnectionChange: ((Boolean) -> Unit)? = null

    private var ws: WebSocket? = null
    /**
     * True only from the current socket's onOpen until it closes. rawSend refuses while it is
     * false, so frames sent during the handshake are dropped.
     */
    private var open = false
    /**
     * Set by disconnect and cleared by connect. While it is true, handleClose schedules no retry
     * and pending retries give up.
     */
    private var closedByCaller = false
    /**
     * Counts consecutive closes or failures since the last successful open. onOpen resets it to 0,
     * and handleClose uses it to compute the back-off.
     */
    private var attempt = 0
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null

    private fun url(): String {
        val base = ApiConfig.wsOrigin
        return "$base/ws/chat/?room_id=$roomId&features=circle"
    }

    fun connect() {
        closedByCaller = false
        scope.launch {
            ensureFreshToken()
            // disconnect may run while the token refresh is suspended, and this check stops a
            // socket from being opened after that.
            if (closedByCaller) return@launch
            openConnection()
        }
    }

    fun disconnect() {
        closedByCaller = true
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        // Clearing ws makes later callbacks from this socket fail the identity check in Listener,
        // so they cannot trigger a retry.
        ws?.close(1001, null)
        ws = null
        if (open) {
            open = false
            onConnectionChange?.invoke(false)
        }
    }

    /**
     * Refreshes when the token expires within 60 s, comparing exp in epoch seconds with the
     * current time. For example, exp 1000 at now 950 gives 50, so it refreshes. A refresh error is
     * swallowed, and the connection goes ahead with the old token.
     */
    private suspend fun ensureFreshToken() {
        val tok = TokenStore.access ?: return
        val claims = decodeJwt(tok) ?: return
        val skew = claims.exp - System.currentTimeMillis() / 1000.0
        if (skew < 60) runCatching { Api.refresh() }
    }

    private fun openConnection() {
        // Replacing ws first means any callback still arriving from the old socket fails the
        // identity check.
        ws?.cancel()
        reconnectJob?.cancel()
        val sock = Api.http.newWebSocket(Request.Builder().url(url()).build(), Listener())
        ws = sock
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        // Sends one PING immediately and then one every 30 s. Cancelling the previous job keeps
        // only a single loop running.
        ping()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(30_000)
                ping()
            }
        }
    }

    private fun ping() {
        val tok = TokenStore.access ?: return
        rawSend(buildJsonObject {
            put("token", tok)
            put("type", "PING")
            put("data", JsonNull)
        })
    }

    /**
     * Always reports the connection as down, even if the socket never opened, so observers hear
     * about failed connection attempts too.
     */
    private fun handleClose() {
        heartbeatJob?.cancel()
        if (open) {
            open = false
            onConnectionChange?.invoke(false)
        } else {
            onConnectionChange?.invoke(false)
        }
        if (closedByCaller) return
        // The delay grows one second per attempt and is capped at 8 s. The third failure waits 3
        // s, and the tenth waits 8 s.
        attempt++
        val delayMs = minOf(attempt, 8) * 1000L
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            if (closedByCaller) return@launch
            ensureFreshToken()
            if (closedByCaller) return@launch
            openConnection()
        }
    }

    /**
     * Returns false without a socket or before onOpen. Otherwise it returns OkHttp's result, which
     * is false when the socket is closing or its outgoing buffer is full.
     */
    private fun rawSend(obj: JsonObject): Boolean {
        val sock = ws ?: return false
        if (!open) return false
        return sock.send(Api.json.encodeToString(JsonObject.serializer(), obj))
    }

    /** Send a new room message. */
    fun send(text: String, replyTo: Int?, entities: List<MessageEntity> = emptyList()): Boolean {
        // reply_to and entities are left out when null or empty. editMessage, by contrast, always
        // sends an entities array.
        val tok = TokenStore.access ?: return false
        return rawSend(buildJsonObject {
            put("token", tok)
            put("type", "NEW_MESSAGE")
            put("data", text)
            if (replyTo != null) put("reply_to", replyTo)
            if (entities.isNotEmpty()) put("entities", entitiesJson(entities))
        })
    }

    /** Room-socket reaction. */
    fun react(id: Int, emoji: String): Boolean {
        val tok = TokenStore.access ?: return false
        return rawSend(buildJsonObject {
            put("token", tok)
            put("type", "REACT")
            put("data", buildJsonObject {
                put("id", id)
                put("emoji", emoji)
            })
        })
    }

    /** Fire-and-forget TYPING notification. */
    fun sendTyping(): Boolean {
        val tok = TokenStore.access ?: return false
        return rawSend(buildJsonObject {
            // TYPING frames carry no data field at all.
            put("token", tok)
            put("type", "TYPING")
        })
    }

    fun editMessage(id: Int, text: String, entities: List<MessageEntity> = emptyList()): Boolean {
        val tok = TokenStore.access ?: return false
        return rawSend(buildJsonObject {
            put("token", tok)
            put("type", "EDIT_MESSAGE")
            put("data", buildJsonObject {
                put("id", id)
                put("message", text)
                put("entities", entitiesJson(entities))
            })
        })
    }

    private fun entitiesJson(entities: List<MessageEntity>): JsonElement =
        Api.json.encodeToJsonElement(ListSerializer(MessageEntity.serializer()), entities)

    /**
     * OkHttp calls these methods on its own thread. Every state change is moved onto scope and
     * applied only if the callback's socket is still the current ws.
     */
    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            scope.launch {
                if (webSocket !== ws) return@launch
                attempt = 0
                open = true
                onConnectionChange?.invoke(true)
                startHeartbeat()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = parse(text) ?: return
            scope.launch {
                if (webSocket !== ws) return@launch
                onEvent?.invoke(event)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the peer's close code to complete the closing handshake, and onClosed
            // follows.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch { if (webSocket === ws) handleClose() }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A socket cancelled by openConnection or disconnect may still report failure here.
            // The identity check stops it from scheduling a retry.
            scope.launch { if (webSocket === ws) handleClose() }
        }
    }

    companion object {
        /** Parse one raw frame into a typed event (null = PONG/unknown/corrupt). */
        fun parse(text: String): ChatIncomingEvent? {
            // Bad JSON, a missing field hit by !! or a decode error all end in the catch and yield
            // null. The frame is then dropped instead of breaking the socket.
            return try {
                val root = Api.json.parseToJsonElement(text).jsonObject
                val type = root["type"]?.jsonPrimitive?.content ?: return null
                val data = root["data"]
                when (type) {
                    "PONG" -> null
                    "NEW_MESSAGE" -> ChatIncomingEvent.NewMessage(
                        Api.json.decodeFromJsonElement(ChatMessage.serializer(), data!!))
                    "TYPING" -> ChatIncomingEvent.Typing(
                        Api.json.decodeFromJsonElement(TypingPayload.serializer(), data!!))
                    "MESSAGE_REACTIONS" -> {
                        // The frame gives a message id and its full reaction list, which replaces
                        // rather than adjusts the previous reactions.
                        val obj = data!!.jsonObject
                        val id = obj["id"]!!.jsonPrimitive.int
                        val reactions = Api.json.decodeFromJsonElement(
                            ListSerializer(MessageReaction.serializer()), obj["reactions"]!!)
                        ChatIncomingEvent.Reactions(id, reactions)
                    }
                    "MESSAGE_EDITED", "MESSAGE_PINNED", "MESSAGE_UNPINNED" ->
                        ChatIncomingEvent.Updated(
                            Api.json.decodeFromJsonElement(ChatMessage.serializer(), data!!))
                    "MESSAGE_DELETED" -> {
                        // Only the id is read, and any other fields in data are ignored.
                        val id = data!!.jsonObject["id"]!!.jsonPrimitive.int
                        ChatIncomingEvent.Deleted(id)
                    }
                    "ROOM_READ" -> ChatIncomingEvent.RoomRead(
                        Api.json.decodeFromJsonElement(RoomReadPayload.serializer(), data!!))
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
