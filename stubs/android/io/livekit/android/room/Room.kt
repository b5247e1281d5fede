// Stand-in for LiveKit's Room (io.livekit.android.room.Room): no LiveKit server or WebRTC here, so
// connect checks the join data and keeps the room locally; the local participant's tracks and the
// room events are real in-process state. Only the members the app calls.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class Room(context: Context, val options: RoomOptions) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    var state: State = State.DISCONNECTED
        private set

    private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RoomEvent> = _events

    val localParticipant: LocalParticipant = LocalParticipant(context.applicationContext, this)

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = linkedMapOf()

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("ws://") || url.startsWith("wss://") || url.startsWith("http")) { "bad url: $url" }
        require(token.isNotBlank()) { "empty token" }
        state = State.CONNECTING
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
