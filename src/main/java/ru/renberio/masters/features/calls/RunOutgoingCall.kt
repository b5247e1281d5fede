/*
 * Starts an outgoing call by waiting for earlier teardown, fetching TURN credentials and
 * requesting the microphone. It then builds a peer connection with local audio and an offer, sends
 * CALL_INVITE and arms a 30-second no-answer timeout. The generation is rechecked after the
 * suspending setup so that a superseded attempt stops quietly.
 */
package ru.renberio.masters.features.calls

import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CallEngine.runOutgoingCall(gen: Int, type: CallUserType, id: Int, name: String) {
    try {
        waitForPreviousTeardown()
        val turn = CallsApi.fetchTurnCredentials()
        requestMicrophonePermission()
        // Abandons this attempt if the generation changed while suspended.
        if (gen != generation) return

        val cid = UUID.randomUUID().toString()
        val peer = CallPeer(type, id, name)

        val pc = createPeerConnection(turn) ?: throw IllegalStateException("setup")
        peerConnection = pc
        callId = cid

        setupLocalAudio(pc)

        val offer = createOffer(pc)
        setLocalDescription(pc, offer)

        if (gen != generation) return

        isStarting = false
        this.peer = peer
        changeStatus(CallStatus.OUTGOING)
        val sent = CallSignalSocketClient.send(
            CallSignalMessage(
                type = "CALL_INVITE",
                targetUserType = type,
                targetUserId = id,
                fromName = myDisplayName(),
                callId = cid,
                sdp = offer.payload()
            )
        )
        // A failed send tears the call down at once instead of waiting for the timeout.
        if (!sent) {
            cleanup("Нет связи с сервером, попробуйте снова"); return
        }

        // Hang up if the callee does not answer within 30 seconds
        inviteTimeoutJob = scope.launch {
            delay(30_000L)
            CallSignalSocketClient.send(CallSignalMessage("CALL_HANGUP", type, id, callId = cid))
            cleanup("Абонент не отвечает")
        }
    } catch (e: Exception) {
        // Errors from any stage end in cleanup with the microphone message, unless the attempt is
        // already stale.
        if (gen != generation) return
        cleanup("Не удалось получить доступ к микрофону")
    }
}
