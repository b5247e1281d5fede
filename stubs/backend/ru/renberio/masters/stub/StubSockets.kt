// Stands in for the app's backend: its websockets. /ws/chat/?room_id=N stores and broadcasts room
// events; /ws/calls/ relays call signalling between the users the messages name. Like the app's
// clients, each frame carries the access token in "token" (a token in the query or an
// Authorization header is taken too); a bad or expired one closes the socket with 4001.
@file:Suppress("UNCHECKED_CAST")

package ru.renberio.masters.stub

import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class StubSockets(private val b: StubBackend) {
    class Conn(val kind: String, val room: Int?, var user: String?) {
        var ws: WebSocket? = null
        fun send(v: Any?) = ws?.send(toJson(v).toString())
    }

    private val conns = CopyOnWriteArrayList<Conn>()

    fun online(userKey: String): Boolean = conns.any { it.user == userKey && it.ws != null }

    fun closeAll() { conns.forEach { it.ws?.close(1001, "shutdown") }; conns.clear() }

    fun upgrade(r: RecordedRequest, path: String, url: HttpUrl): MockResponse {
        val token = url.queryParameter("token") ?: r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = b.userOfToken(token)?.let { keyOf(it) }
        val conn = when (path.trimEnd('/')) {
            "/ws/chat" -> Conn("chat", url.queryParameter("room_id")?.toIntOrNull() ?: return b.error(400, "Нужен room_id"), user)
            "/ws/calls" -> Conn("calls", null, user)
            else -> return b.error(404, "Не найдено")
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { conn.ws = webSocket; conns += conn }
            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(b.lock) {
                    try { handle(conn, text) } catch (e: HttpError) {
                        conn.send(obj("type" to "ERROR", "data" to e.detail))
                    }
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { conns -= conn }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns -= conn }
        })
    }

    /** Sends {type, data} to every authenticated socket of [room]; [data] is built per viewer. */
    fun broadcast(room: Int, type: String, except: Conn? = null, data: (String) -> Any?) {
        for (c in conns) if (c.kind == "chat" && c.room == room && c !== except) c.user?.let { c.send(obj("type" to type, "data" to data(it))) }
    }

    private fun handle(conn: Conn, text: String) {
        val msg = runCatching { fromJson(Json.parseToJsonElement(text)) as Obj }.getOrNull()
        if (msg == null) { if (text.trim().equals("ping", true)) conn.ws?.send("pong"); return }
        msg["token"]?.let { t ->
            val u = b.userOfToken(t.toString())
            if (u == null) {
                conn.send(obj("type" to "ERROR", "data" to "token_not_valid"))
                conn.ws?.close(4001, "token_not_valid"); return
            }
            val fresh = conn.user == null
            conn.user = keyOf(u)
            if (fresh && conn.kind == "calls") ringAgain(keyOf(u))
        }
        val userKey = conn.user
        if (userKey == null) { conn.ws?.close(4001, "token_not_valid"); return }
        val type = msg["type"]?.toString() ?: return
        if (type == "PING") { conn.send(obj("type" to "PONG", "data" to null)); return }
        if (conn.kind == "chat") chat(conn, userKey, type, msg) else call(userKey, type, msg)
    }

    // ───── chat room ─────

    private fun chat(conn: Conn, userKey: String, type: String, msg: Obj) {
        val api = b.api
        val room = api.room(conn.room!!, userKey)
        val me = b.user(userKey)!!
        val data = msg["data"]
        fun message(): Obj {
            val id = (data as? Map<*, *>)?.get("id")?.int() ?: throw HttpError(400, "Нет id сообщения")
            return b.db.objs("messages").firstOrNull { it["id"] == id && it["room"] == room["id"] } ?: throw HttpError(404, "Сообщение не найдено")
        }
        fun own(m: Obj) { if (m["sender_id"] != me["id"] || m["sender_type"] != me["type"]) throw HttpError(403, "Чужое сообщение") }
        val staff = me["type"] != "MASTER"
        when (type) {
            "NEW_MESSAGE" -> {
                val text = data?.toString()?.trim().orEmpty()
                if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
                api.postMessage(room, me, text, msg["reply_to"]?.int(), msg["entities"])
            }
            "TYPING" -> broadcast(room["id"].int(), "TYPING", conn) {
                obj("user_id" to me["id"], "user_type" to me["type"], "name" to if (staff) "${me["name"]}" else me["nickname"])
            }
            "REACT" -> {
                val m = message()
                val emoji = (data as Map<*, *>)["emoji"]?.toString() ?: throw HttpError(400, "Нет emoji")
                val reactions = m.objs("reactions")
                val mine = obj("id" to me["id"], "type" to me["type"])
                val had = reactions.firstOrNull { it["emoji"] == emoji }?.objs("users")?.any { it == mine } == true
                reactions.forEach { it.objs("users").removeAll { u -> u == mine } }   // one reaction per user
                if (!had) (reactions.firstOrNull { it["emoji"] == emoji } ?: obj("emoji" to emoji).also { reactions += it }).objs("users") += mine
                reactions.removeAll { it.objs("users").isEmpty() }
                reactions.forEach { it["count"] = it.objs("users").size }
                broadcast(room["id"].int(), "MESSAGE_REACTIONS") { obj("id" to m["id"], "reactions" to reactions) }
            }
            "EDIT_MESSAGE" -> {
                val m = message(); own(m)
                val text = (data as Map<*, *>)["message"]?.toString()?.trim().orEmpty()
                if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
                m["message"] = text; m["entities"] = data["entities"] ?: mutableListOf<Any?>(); m["is_edited"] = true
                broadcast(room["id"].int(), "MESSAGE_EDITED") { api.messageJson(m, it) }
            }
            "DELETE_MESSAGE" -> {
                val m = message(); if (!staff) own(m)
                b.db.objs("messages").remove(m)
                broadcast(room["id"].int(), "MESSAGE_DELETED") { obj("id" to m["id"]) }
            }
            "PIN_MESSAGE", "UNPIN_MESSAGE" -> {
                if (!staff) throw HttpError(403, "Закреплять может только диспетчер")
                val m = message(); m["is_pinned"] = type == "PIN_MESSAGE"
                broadcast(room["id"].int(), if (type == "PIN_MESSAGE") "MESSAGE_PINNED" else "MESSAGE_UNPINNED") { api.messageJson(m, it) }
            }
            "ROOM_READ" -> api.markRead(room, userKey)
            else -> throw HttpError(400, "Неизвестный тип: $type")
        }
    }

    // ───── call signalling ─────

    private fun call(userKey: String, type: String, msg: Obj) {
        val me = b.user(userKey)!!
        val target = "${msg["target_user_type"]}:${msg["target_user_id"]}"
        val callId = msg["call_id"]?.toString()
        val calls = b.db.objs("calls")
        val record = callId?.let { id -> calls.firstOrNull { it["call_id"].toString().equals(id, true) } }
        when (type) {
            "CALL_INVITE" -> {
                if (b.user(target) == null) throw HttpError(404, "Абонент не найден")
                if (record == null) calls += obj("id" to b.nextId(), "call_id" to callId, "caller" to userKey, "callee" to target,
                    "status" to "RINGING", "started_at" to Dates.now(), "invite" to msg)
            }
            "CALL_ACCEPT" -> record?.takeIf { it["callee"] == userKey && it["status"] == "RINGING" }?.let {
                it["status"] = "ANSWERED"; it["answered_at"] = Dates.now()
            }
            "CALL_HANGUP", "CALL_REJECT", "CALL_DECLINE" -> record?.let {
                endCall(it, userKey, if (type != "CALL_HANGUP" || (it["status"] == "RINGING" && it["callee"] == userKey)) "REJECTED" else "MISSED", notify = false)
            }
        }
        relay(me, target, msg)
    }

    /** A callee whose calls socket signs in (e.g. woken by an incoming_call push) gets the invites still ringing for it (under a minute old). */
    private fun ringAgain(userKey: String) = b.db.objs("calls").filter {
        it["callee"] == userKey && it["status"] == "RINGING" && it["invite"] != null &&
            OffsetDateTime.parse(it["started_at"].toString()) > OffsetDateTime.now().minusMinutes(1)
    }.forEach { c -> b.user(c["caller"].toString())?.let { relay(it, userKey, c["invite"].obj()) } }

    private fun relay(from: Obj, target: String, msg: Obj) {
        val out = (msg - "token") + obj("from_user_type" to from["type"], "from_user_id" to from["id"],
            "from_name" to "${from["name"]} ${from["last_name"]}")
        for (c in conns) if (c.kind == "calls" && c.user == target) c.send(out)
    }

    /** Ends a call record: an answered call keeps ANSWERED with its duration, else [status]. */
    fun endCall(c: Obj, by: String, status: String, notify: Boolean = true) {
        if (c["ended_at"] != null) return
        c["ended_at"] = Dates.now()
        if (c["status"] == "ANSWERED") {
            c["duration"] = Duration.between(OffsetDateTime.parse(c["answered_at"].toString()), OffsetDateTime.now()).seconds.toInt()
        } else c["status"] = status
        if (notify) {
            val peer = if (by == c["caller"]) c["callee"].toString() else c["caller"].toString()
            b.user(by)?.let { relay(it, peer, obj("type" to if (c["status"] == "REJECTED") "CALL_REJECT" else "CALL_HANGUP", "call_id" to c["call_id"],
                "target_user_type" to peer.substringBefore(':'), "target_user_id" to peer.substringAfter(':').toInt())) }
        }
    }
}
