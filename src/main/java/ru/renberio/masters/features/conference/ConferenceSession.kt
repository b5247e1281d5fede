/*
 * Wraps one LiveKit room for a conference call and exposes its state to Compose. connect joins
 * with the item's URL and token and then tries to switch on the microphone; the mic, camera,
 * camera-flip and screen-share methods then act on the local participant. Errors from these calls
 * are caught and turned into errorText or a Failed phase instead of being thrown. Most actions end
 * with bump, so observers of tick recompose even when only the room's own state changed. leave
 * disconnects and releases the room.
 */
package ru.renberio.masters.features.conference

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

import ru.renberio.masters.features.chat.ConferenceSessionItem

class ConferenceSession(context: Context, val item: ConferenceSessionItem) {
    /**
     * Passing the application context means the room, which lives as long as the session, does not
     * hold on to the caller's context.
     */
    val room: Room = LiveKit.create(context.applicationContext, RoomOptions(adaptiveStream = true, dynacast = true))

    var phase: Phase by mutableStateOf(Phase.Connecting)
        private set
    var errorText: String? by mutableStateOf(null)

    /** Увеличивается после каждого изменения состояния сессии. */
    var tick by mutableIntStateOf(0)
        private set

    /** Время создания сессии. */
    val startedAt: Long = System.currentTimeMillis()

    private var cameraPosition: CameraPosition = CameraPosition.FRONT

    fun bump() {
        tick++
    }

    suspend fun connect(micAllowed: Boolean) {
        // An already connected session returns at once. From Connecting or Failed it tries again.
        if (phase == Phase.Connected) return
        phase = Phase.Connecting
        try {
            room.connect(item.join.url, item.join.token)
            phase = Phase.Connected
            // Без разрешения на микрофон не пробуем включить его.
            if (!micAllowed) {
                errorText = "Нет доступа к микрофону — разрешите его в Настройках"
            } else {
                try {
                    // A microphone failure leaves the phase Connected and only sets errorText.
                    room.localParticipant.setMicrophoneEnabled(true)
                } catch (e: Exception) {
                    errorText = "Нет доступа к микрофону — разрешите его в Настройках"
                }
            }
        } catch (e: Exception) {
            // A failed join leaves errorText untouched and puts its message into the Failed phase
            // instead.
            phase = Phase.Failed("Не удалось подключиться к конференции")
        }
        bump()
    }

    suspend fun toggleMic() {
        // Reads the current state and requests the opposite. If the request fails, the state stays
        // as it was.
        val on = room.localParticipant.isMicrophoneEnabled
        try {
            room.localParticipant.setMicrophoneEnabled(!on)
        } catch (e: Exception) {
            errorText = "Нет доступа к микрофону"
        }
        bump()
    }

    suspend fun toggleCamera() {
        val on = room.localParticipant.isCameraEnabled
        try {
            room.localParticipant.setCameraEnabled(!on)
        } catch (e: Exception) {
            errorText = "Нет доступа к камере — разрешите её в Настройках"
        }
        bump()
    }

    fun flipCamera() {
        // Returns without bump when no local camera video track is published, for example while
        // the camera is off.
        val track = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
        val next = if (cameraPosition == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        // cameraPosition changes only when the switch succeeds, so it keeps matching the camera
        // actually in use.
        runCatching { track.switchCamera(position = next) }.onSuccess { cameraPosition = next }
        bump()
    }

    suspend fun setScreen(on: Boolean, data: Intent?) {
        try {
            // Turning sharing on needs the screen-capture Intent. If on is true but data is null,
            // sharing is switched off.
            if (on && data != null) room.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(data))
            else room.localParticipant.setScreenShareEnabled(false)
        } catch (e: Exception) {
            errorText = "Показ экрана отменён или недоступен"
        }
        bump()
    }

    /**
     * This value is read from the room each time and is not Compose state, so screens see changes
     * to it through tick.
     */
    val screenOn: Boolean get() = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track != null

    fun leave() {
        // Each step has its own runCatching, so a failing disconnect does not skip release.
        runCatching { room.disconnect() }
        runCatching { room.release() }
    }

    /** Все участники: сам сверху, остальные — в порядке входа. */
    val people: List<Participant>
        get() = listOf(room.localParticipant) +
            room.remoteParticipants.values.sortedBy { it.joinedAt ?: 0L }

    fun displayName(p: Participant): String {
        // For example, an empty name with identity "u1" gives "u1", and for the local participant
        // this becomes "u1 (вы)".
        val name = p.name?.takeIf { it.isNotEmpty() } ?: p.identity?.value ?: "Участник"
        return if (p is LocalParticipant) "$name (вы)" else name
    }

    sealed interface Phase {
        data object Connecting : Phase
        data object Connected : Phase
        data class Failed(val text: String) : Phase
    }
}
