/*
 * Tears down a finished call's native media and handles its recording; each release sits in
 * runCatching so one failure doesn't skip the rest.
 */
package ru.renberio.masters.features.calls

import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.PeerConnection

/**
 * Освобождает нативные WebRTC-ресурсы и заливает запись разговора на сервер.
 */
internal fun releaseMediaAndUpload(
    remote: AudioTrack?,
    sink: AudioTrackSink?,
    finishedCallId: String?,
    pc: PeerConnection?,
    local: AudioTrack?,
    source: AudioSource?,
    rec: CallRecorder?
) {
    if (remote != null && sink != null) {
        runCatching { remote.removeSink(sink) }
    }
    runCatching { pc?.close() }
    runCatching { pc?.dispose() }
    runCatching { local?.dispose() }
    runCatching { source?.dispose() }
    // A recording that fails to finish counts as no file. The file is uploaded only with a call id
    // and is deleted even if the upload fails.
    val file = runCatching { rec?.finish() }.getOrNull()
    if (file != null && finishedCallId != null) {
        CallEngine.uploadScope.launch {
            runCatching { CallsApi.uploadRecording(finishedCallId, file.readBytes()) }
            file.delete()
        }
    } else {
        file?.delete()
    }
}
