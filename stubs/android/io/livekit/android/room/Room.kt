// Stand-in for LiveKit's Room (io.livekit.android.room.Room): no LiveKit server or WebRTC here, so
// connect checks the join data, takes the local participant's identity and name from the token and
// keeps the room locally; the local participant's tracks and the room events are real in-process
// state. Only the members the app calls.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.util.Base64
import org.json.JSONObject

class Room(context: Context, val options: RoomOptions) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    var state: State = State.DISCONNECTED
        private set

    private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RoomEvent> = _events

    val localParticipant: LocalParticipant = LocalParticipant(context.applicationContext, this)

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = linkedMapOf()

    /** Readies a renderer for this room's video; no frames reach it here. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("ws://") || url.startsWith("wss://") || url.startsWith("http")) { "bad url: $url" }
        // A LiveKit access token is a JWT: the local participant's identity and name come from its claims.
        val parts = token.split(".")
        require(parts.size == 3) { "token is not a JWT" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        state = State.CONNECTING
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
        localParticipant.name = claims.optString("name")
        localParticipant.joined()
        state = State.CONNECTED
        emit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        localParticipant.unpublishAll()
        state = State.DISCONNECTED
        emit(RoomEvent.Disconnected(this))
    }

    internal fun emit(event: RoomEvent) {
        _events.tryEmit(event)
    }

    fun release() {
        disconnect()
    }
}
