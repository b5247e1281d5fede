// Stand-in for LiveKit's room events (io.livekit.android.events.RoomEvent): the events this
// stand-in's Room emits.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.TrackPublication

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    /**
     * LiveKit's own Disconnected event also carries the error and the disconnect reason; this one
     * holds only the room.
     */
    class Disconnected(room: Room) : RoomEvent(room)
    class TrackPublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackUnpublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
}
