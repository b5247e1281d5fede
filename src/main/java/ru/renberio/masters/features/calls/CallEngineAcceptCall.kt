package ru.renberio.masters.features.calls

import org.webrtc.SessionDescription

/**
 * Body of the incoming-call accept flow: builds the peer connection, applies
 * the caller's offer and answers with `CALL_ACCEPT`.
 */
internal suspend fun acceptCallFlow(gen: Int, acceptedCallId: String, offer: SdpPayload, p: CallPeer) {
    try {
        CallEngine.waitForPreviousTeardown()
        // ICE servers (TURN credentials) from the backend.
        val turn = CallsApi.fetchTurnCredentials()

        // Confirm the microphone is granted before building the
        // PeerConnection, then make sure the call is still the one that
        // was accepted.
        CallEngine.requestMicrophonePermission()
        // The permission request suspends, so another call may have started or this one ended
        // meanwhile. A stale generation or call id ends this flow without cleanup.
        if (gen != CallEngine.generation || CallEngine.callId != acceptedCallId) {
            return
        }

        // Release media left over from a previous call.
        if (CallEngine.peerConnection != null || CallEngine.recorder != null) {
            CallEngine.releaseMedia()
        }

        // A null connection is turned into an exception so the catch block sends the hangup and
        // cleans up.
        val pc = CallEngine.createPeerConnection(turn)
            ?: throw IllegalStateException("setup")
        CallEngine.peerConnection = pc

        // Local microphone track + capture pipeline.
        CallEngine.setupLocalAudio(pc)

        // Apply the peer's OFFER as the remote description, then drain
        // their queued ICE candidates.
        CallEngine.setRemoteDescription(pc, offer.toRtc())
        // Stop if the call was torn down while waiting.
        if (gen != CallEngine.generation) {
            return
        }

        // Candidates can only be added after the remote description is set, so the queue is
        // drained here and not earlier.
        for (queued in CallEngine.pendingCandidates) {
            pc.addIceCandidate(queued.toRtc())
        }
        CallEngine.pendingCandidates.clear()

        // Create the ANSWER, set it as LOCAL, signal to caller.
        val answer = CallEngine.createAnswer(pc)
        CallEngine.setLocalDescription(pc, answer)
        // A teardown during setLocalDescription must not lead to CALL_ACCEPT being sent for a call
        // that has ended.
        if (gen != CallEngine.generation) {
            return
        }
        CallSignalSocketClient.send(
            CallSignalMessage(
                type = "CALL_ACCEPT",
                targetUserType = p.type,
                targetUserId = p.id,
                callId = CallEngine.callId,
                sdp = answer.payload(),
            ),
        )
    } catch (e: Exception) {
        // Only the flow whose generation is still current may hang up and clean up.
        if (gen != CallEngine.generation) {
            // A newer call has started; leave it untouched.
            return
        }
        // A failure on the live call: tell the peer, then clean up locally.
        CallSignalSocketClient.send(
            CallSignalMessage(
                type = "CALL_HANGUP",
                targetUserType = p.type,
                targetUserId = p.id,
                callId = CallEngine.callId,
            ),
        )
        CallEngine.cleanup("Не удалось получить доступ к микрофону")
    }
}
