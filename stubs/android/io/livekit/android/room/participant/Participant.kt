// Stand-in for LiveKit's participants (io.livekit.android.room.participant): a participant with its
// published tracks. The local one publishes mic, camera and screen tracks in-process, asking the
// device's permissions as the real SDK does. Only the members the app calls.
package io.livekit.android.room.participant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

open class Participant(var identity: Identity? = null, var name: String? = null) {
    data class Identity(val value: String)

    var joinedAt: Long? = null
        internal set

    internal val publications = linkedMapOf<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant(identity: Identity, name: String? = null) : Participant(identity, name)

class LocalParticipant internal constructor(
    private val context: Context,
    private val room: Room,
) : Participant() {

    val isMicrophoneEnabled: Boolean get() = publications[Track.Source.MICROPHONE]?.muted == false
    val isCameraEnabled: Boolean get() = publications[Track.Source.CAMERA]?.muted == false

    internal fun joined() {
        joinedAt = System.currentTimeMillis()
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        if (enabled) requirePermission(Manifest.permission.RECORD_AUDIO)
        setEnabled(Track.Source.MICROPHONE, enabled) { LocalAudioTrack("microphone") }
    }

    suspend fun setCameraEnabled(enabled: Boolean) {
        if (enabled) requirePermission(Manifest.permission.CAMERA)
        setEnabled(Track.Source.CAMERA, enabled) { LocalVideoTrack("camera") }
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null) {
        if (enabled && screenCaptureParams == null) throw IllegalArgumentException("screen capture needs the projection result")
        // Screen tracks are unpublished when stopped rather than muted.
        if (enabled) setEnabled(Track.Source.SCREEN_SHARE, true) { LocalVideoTrack("screen") }
        else publications.remove(Track.Source.SCREEN_SHARE)?.let { p -> room.emit(RoomEvent.TrackUnpublished(room, p, this)) }
    }

    internal fun unpublishAll() {
        publications.values.toList().forEach { p -> room.emit(RoomEvent.TrackUnpublished(room, p, this)) }
        publications.clear()
    }

    private fun requirePermission(permission: String) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("$permission not granted")
        }
    }

    private fun setEnabled(source: Track.Source, enabled: Boolean, create: () -> Track) {
        val existing = publications[source]
        if (existing != null) {
            existing.muted = !enabled
        } else if (enabled) {
            // LiveKit publishes through its server, and that step can suspend or fail; here the
            // publication is stored and TrackPublished is emitted at once, with no network step.
            val p = TrackPublication(create(), source)
            publications[source] = p
            room.emit(RoomEvent.TrackPublished(room, p, this))
        }
    }
}
