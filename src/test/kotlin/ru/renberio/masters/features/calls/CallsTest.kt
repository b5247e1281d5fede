/*
 * Exercises CallEngine end to end through the stub's /ws/calls/ relay, with Peer as the caller or
 * callee on the manager's side and once as the root user. Peer opens its own OkHttp websocket with
 * an access token issued by the stub, keeps every JSON object frame it receives, and sends frames
 * carrying that token. Before each test CallsTest grants the microphone, signs in, launches
 * MainActivity and waits until the master's socket is online; outgoing starts a call and reads the
 * call id back from the invite the peer receives. Tests assert on CallEngine's status and error
 * message, on the UI nodes and on the stub's call record.
 */
package ru.renberio.masters.features.calls

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.media.ToneGenerator
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToneGenerator
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.stub.StubBackend
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The other side of a call: a second /ws/calls/ socket on the stub, signed in as [key] ("MANAGER:2"). */
class Peer(private val backend: StubBackend, key: String) {
    /**
     * The token is issued for the stub user with this key; !! fails if the stub has no such user.
     */
    private val token = backend.issueAccess(backend.user(key)!!)
    /**
     * Frames are added on OkHttp's reader thread while the test thread reads and clears the list,
     * hence a thread-safe list.
     */
    val frames = CopyOnWriteArrayList<JsonObject>()
    private val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(backend.origin.replace("http", "ws") + "/ws/calls/?token=$token").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that do not parse as a JSON object are dropped.
                runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()?.let { frames += it }
            }
        },
    )

    /**
     * The first matching frame is returned, so tests that reuse a frame type clear the list or
     * filter by call id.
     */
    fun got(type: String, callId: String? = null): JsonObject? =
        frames.firstOrNull { it.str("type") == type && (callId == null || it.str("call_id") == callId) }

    /** Sends [type] for [callId] to the master (id 7), as the stub's clients do: the token in the frame. */
    fun send(type: String, callId: String, sdp: String? = null, candidate: Boolean = false, to: Int = 7) = ws.send(buildJsonObject {
        // The token travels inside each frame, next to the call id.
        put("type", type); put("token", token); put("call_id", callId)
        put("target_user_type", "MASTER"); put("target_user_id", to)
        // sdp names the description's type, "offer" or "answer", and the body starts with v=0.
        if (sdp != null) putJsonObject("sdp") { put("type", sdp); put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n") }
        // The candidate object carries the candidate string with sdpMid and sdpMLineIndex, as a
        // WebRTC ICE candidate does.
        if (candidate) putJsonObject("candidate") { put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"); put("sdpMid", "0"); put("sdpMLineIndex", 0) }
    }.toString())

    /**
     * Closes with websocket code 1000, a normal closure.
     */
    fun close() = ws.close(1000, null)
}

/**
 * Gives null when the key is missing. jsonPrimitive throws if the value is an object or an array.
 */
fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content

/** Calls between the app (master 7) and a second socket (manager 2) through the stub's /ws/calls/ relay. */
class CallsTest : AppTest() {
    /**
     * Matches any node whose text contains the given text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun has(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
    /**
     * The stub's calls list is read under backend.lock. first throws if no record has this call
     * id.
     */
    private fun record(callId: String) = backend.db.let { db -> synchronized(backend.lock) { (db["calls"] as List<*>).map { it as Map<*, *> }.first { it["call_id"] == callId } } }

    private lateinit var activity: MainActivity

    @Before fun signedInWithMic() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn("master@example.com", "master123")
        activity = launch().get()
        // Invites sent before the master's socket is registered would not reach the app, so each
        // test waits for it.
        waitFor { backend.sockets.online("MASTER:7") }
    }

    private fun outgoing(peer: Peer): String {
        // The app picks the call id itself; the test only learns it from the invite the peer
        // receives.
        CallEngine.startCall(CallUserType.MANAGER, 2, "Анна Смирнова")
        waitFor { peer.got("CALL_INVITE") != null }
        return peer.got("CALL_INVITE")!!.str("call_id")!!
    }

    @Test fun outgoingCallRingsConnectsAndEndsOnBothWithRecordingUploaded() {
        // The recorder's AAC encoder: Robolectric's codec passes the PCM through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16384, 16384) { i, o -> o.put(i) })
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        val id = outgoing(peer)
        val invite = peer.got("CALL_INVITE")!!
        // The invite carries the app's own offer SDP, which starts with v=0.
        assertTrue(invite["sdp"]!!.jsonObject.str("sdp")!!.startsWith("v=0"))
        assertEquals("MASTER", invite.str("from_user_type"))
        assertEquals(CallStatus.OUTGOING, CallEngine.status)
        assertTrue(shows("Вызов…") && shows("Анна Смирнова"))
        // The ringback tone plays while the call is OUTGOING.
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE })
        assertEquals("RINGING", record(id)["status"])

        peer.send("CALL_ACCEPT", id, sdp = "answer")
        peer.send("CALL_ICE_CANDIDATE", id, candidate = true)
        // The answer plus one ICE candidate from the peer take the call to IN_CALL, and the app
        // sends its own candidates back.
        waitFor { CallEngine.status == CallStatus.IN_CALL }
        waitFor { peer.got("CALL_ICE_CANDIDATE", id) != null }
        compose.onNodeWithContentDescription("Микрофон").performClick()
        assertTrue(CallEngine.isMuted)
        compose.onNodeWithContentDescription("Динамик").performClick()
        assertTrue(CallEngine.isSpeakerOn)
        Thread.sleep(1500)          // over a second of (stand-in) audio for the recording
        settle(2000)
        // The timer reads minutes and seconds, so "0:0" matches any value from 0:00 to 0:09, which
        // is where about 3.5 seconds in lands.
        assertTrue(CallEngine.duration >= 2)
        assertTrue(shows("0:0"))

        compose.onNodeWithContentDescription("Свернуть звонок").performClick()
        // Minimising hides the end button and shows the control that returns to the call.
        waitFor { !has("Завершить") && has("Вернуться к звонку") }
        compose.onNodeWithContentDescription("Вернуться к звонку").performClick()
        waitFor { has("Завершить") }
        compose.onNodeWithContentDescription("Завершить").performClick()
        waitFor { peer.got("CALL_HANGUP", id) != null }
        assertEquals(CallStatus.IDLE, CallEngine.status)
        assertEquals("ANSWERED", record(id)["status"])
        // The recording upload can come well after the hangup, so the wait here is 20 seconds.
        waitFor(20_000) { (record(id)["recordings"] as List<*>?)?.isNotEmpty() == true }
        peer.close()
    }

    @Test fun outgoingCallEndsWithTheReasonRejectNoAnswerOrNoConnection() {
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        val rejected = outgoing(peer)
        peer.send("CALL_REJECT", rejected)
        waitFor { CallEngine.status == CallStatus.IDLE }
        assertEquals("Абонент отклонил звонок", CallEngine.errorMessage)
        assertEquals("REJECTED", record(rejected)["status"])
        // outgoing looks for CALL_INVITE without a call id, so an old invite left in the list
        // would hand back the previous call's id.
        peer.frames.clear()

        val unanswered = outgoing(peer)
        settle(29_000)
        // Still OUTGOING after 29 seconds and IDLE within the next 3, so the no-answer limit falls
        // between 29 and 32 seconds.
        assertEquals(CallStatus.OUTGOING, CallEngine.status)
        waitFor(3_000) { CallEngine.status == CallStatus.IDLE }
        assertEquals("Абонент не отвечает", CallEngine.errorMessage)
        waitFor { peer.got("CALL_HANGUP", unanswered) != null }
        assertEquals("MISSED", record(unanswered)["status"])
        peer.frames.clear()

        val silent = outgoing(peer)
        peer.send("CALL_ACCEPT", silent, sdp = "answer")        // answered, but no ICE candidate ever comes
        // An accept with no candidate leaves the call in CONNECTING. After 31 seconds it ends with
        // the connection error and a hangup to the caller.
        waitFor { CallEngine.status == CallStatus.CONNECTING }
        settle(31_000)
        assertEquals(CallStatus.IDLE, CallEngine.status)
        assertEquals("Не удалось соединиться", CallEngine.errorMessage)
        waitFor { peer.got("CALL_HANGUP", silent) != null }
        peer.close()
    }

    @Test fun lostConnectionGetsTwelveSecondsToComeBack() {
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        val id = outgoing(peer)
        peer.send("CALL_ACCEPT", id, sdp = "answer")
        peer.send("CALL_ICE_CANDIDATE", id, candidate = true)
        waitFor { CallEngine.status == CallStatus.IN_CALL }
        CallEngine.handleConnectionStateChange(PeerConnection.PeerConnectionState.DISCONNECTED)
        settle(8_000)
        // Coming back within 8 seconds cancels the countdown, so the call is still IN_CALL 16
        // seconds after the first drop.
        CallEngine.handleConnectionStateChange(PeerConnection.PeerConnectionState.CONNECTED)
        settle(8_000)
        assertEquals(CallStatus.IN_CALL, CallEngine.status)
        CallEngine.handleConnectionStateChange(PeerConnection.PeerConnectionState.DISCONNECTED)
        // A drop that lasts 12.5 seconds ends the call with "Связь потеряна".
        settle(12_500)
        assertEquals(CallStatus.IDLE, CallEngine.status)
        assertEquals("Связь потеряна", CallEngine.errorMessage)
        // The peer's hangup also closes the call on the stub's side.
        peer.send("CALL_HANGUP", id)
        peer.close()
    }

    @Test fun deniedMicrophoneEndsTheCallBeforeAnyInvite() {
        // Denying here overrides the grant made in @Before.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val peer = Peer(backend, "MANAGER:2")
        CallEngine.startCall(CallUserType.MANAGER, 2, "Анна Смирнова")
        // startCall asks the activity for RECORD_AUDIO, and the test answers that request as
        // denied with the same request code.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { CallEngine.errorMessage == "Не удалось получить доступ к микрофону" }
        assertEquals(CallStatus.IDLE, CallEngine.status)
        // The call ends before any invite reaches the peer.
        assertNull(peer.got("CALL_INVITE"))
        peer.close()
    }

    @Test fun droppedSignallingSocketReconnects() {
        // closeAll drops the stub's side of every socket. The app's client then connects again by
        // itself, which the wait shows.
        backend.sockets.closeAll()
        assertFalse(backend.sockets.online("MASTER:7"))
        waitFor { backend.sockets.online("MASTER:7") }
    }

    @Test fun historyListsTheStubsCalls() {
        // The stub seeds call 1 as an answered incoming call from Анна Смирнова lasting 125
        // seconds, and call 2 as an outgoing one.
        val history = runBlocking { CallsApi.fetchHistory() }
        val seeded = history.single { it.id == 1 }
        assertEquals(listOf("ANSWERED", "IN", "Анна Смирнова", 125), listOf(seeded.status, seeded.direction, seeded.peerName, seeded.duration))
        assertEquals(CallUserType.MANAGER, seeded.peerType)
        assertEquals("OUT", history.single { it.id == 2 }.direction)
    }

    @Test fun incomingInviteShowsOverlayAndAcceptConnectsUntilCallerHangsUp() {
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        val id = UUID.randomUUID().toString()
        peer.send("CALL_INVITE", id, sdp = "offer")
        waitFor { CallEngine.status == CallStatus.INCOMING }
        waitFor { shows("Входящий звонок") && shows("Анна Смирнова") }
        assertNull(IncomingCallNotifier.currentCallId)            // on screen: the ringtone, no heads-up
        compose.onNodeWithContentDescription("Принять").performClick()
        waitFor { peer.got("CALL_ACCEPT", id) != null }
        // Accepting answers the peer's offer with an SDP whose type is "answer".
        assertEquals("answer", peer.got("CALL_ACCEPT", id)!!["sdp"]!!.jsonObject.str("type"))
        peer.send("CALL_ICE_CANDIDATE", id, candidate = true)
        waitFor { CallEngine.status == CallStatus.IN_CALL }
        assertNotNull(peer.got("CALL_ICE_CANDIDATE", id))
        peer.send("CALL_HANGUP", "another-call")                  // another call's frame changes nothing
        settle(500)
        assertEquals(CallStatus.IN_CALL, CallEngine.status)

        peer.send("CALL_HANGUP", id)
        waitFor { CallEngine.status == CallStatus.IDLE }
        assertEquals("ANSWERED", record(id)["status"])
        peer.close()
    }

    @Test fun declineTellsCallerAndASecondInviteMeetsBusy() {
        val peer = Peer(backend, "MANAGER:2")
        // A second caller as the root user, with its own socket.
        val root = Peer(backend, "ROOT:1")
        waitFor { backend.sockets.online("MANAGER:2") && backend.sockets.online("ROOT:1") }
        val id = UUID.randomUUID().toString()
        peer.send("CALL_INVITE", id, sdp = "offer")
        waitFor { CallEngine.status == CallStatus.INCOMING }
        val second = UUID.randomUUID().toString()
        // A second invite while the first is still ringing is refused with CALL_REJECT, and the
        // engine keeps the first call.
        root.send("CALL_INVITE", second, sdp = "offer")
        waitFor { root.got("CALL_REJECT", second) != null }
        assertEquals(id, CallEngine.currentCallId)

        // Declining from the overlay sends CALL_REJECT to the caller, and the stub marks the call
        // REJECTED.
        compose.onNodeWithContentDescription("Отклонить").performClick()
        waitFor { peer.got("CALL_REJECT", id) != null }
        assertEquals(CallStatus.IDLE, CallEngine.status)
        assertEquals("REJECTED", record(id)["status"])
        peer.close(); root.close()
    }
}
