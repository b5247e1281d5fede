package ru.renberio.masters.features.calls

import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.PeerConnection

/**
 * Stores the current connection's remote audio track and sends its frames to whichever recorder is
 * active.
 */
internal fun CallEngine.onAddTrackBody(created: PeerConnection, track: AudioTrack) {
    // Stale-PC race guard (see onIceCandidate): an onAddTrack can arrive
    // after the connection it belongs to has been replaced.
    if (CallEngine.peerConnection != created) return
    CallEngine.remoteAudioTrack = track
    // Remote audio frames go to the active recorder, if any.
    val sink = AudioTrackSink { data, bitsPerSample, sampleRate, channels, framesPerBuffer, captureTimestampMs ->
        CallEngine.recorder?.onRemote(data!!, bitsPerSample, sampleRate, channels, framesPerBuffer)
    }
    CallEngine.remoteSink = sink
    // A failure in addSink is swallowed, and the track and sink stay stored.
    runCatching { track.addSink(sink) }
}
