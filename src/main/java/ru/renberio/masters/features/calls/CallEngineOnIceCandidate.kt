package ru.renberio.masters.features.calls

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal fun CallEngine.onIceCandidateBody(created: PeerConnection, candidate: IceCandidate) {
    // Stale-PC race guard: ignore callbacks from a peer connection that is
    // no longer the current one.
    if (CallEngine.peerConnection != created) return
    // Without a peer there is no one to signal, so the candidate is dropped rather than queued.
    val peer = CallEngine.peer ?: return
    CallSignalSocketClient.send(
        CallSignalMessage(
            type = "CALL_ICE_CANDIDATE",
            targetUserType = peer.type,
            targetUserId = peer.id,
            callId = CallEngine.callId,
            candidate = IceCandidatePayload(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex),
        ),
    )
}
