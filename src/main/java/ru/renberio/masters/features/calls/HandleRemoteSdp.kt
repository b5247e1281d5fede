/*
 * Applies the remote SDP answer, then adds ICE candidates buffered before it arrived; any
 * exception ends the call through cleanup.
 */
package ru.renberio.masters.features.calls

import org.webrtc.PeerConnection

/** Применяет входящий SDP-ответ и добавляет ранее буферизованные ICE-кандидаты. */
internal suspend fun handleRemoteSdp(pc: PeerConnection, sdp: SdpPayload) {
    try {
        CallEngine.setRemoteDescription(pc, sdp.toRtc())
        // Candidates can only be added once a remote description is set.
        CallEngine.pendingCandidates.forEach { pc.addIceCandidate(it.toRtc()) }
        CallEngine.pendingCandidates.clear()
    } catch (e: Exception) {
        CallEngine.cleanup("Ошибка соединения")
    }
}
