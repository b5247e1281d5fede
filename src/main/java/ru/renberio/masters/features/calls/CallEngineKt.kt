/*
 * Converts WebRTC session descriptions and ICE candidates to and from the payload types sent over
 * the signalling socket.
 */
package ru.renberio.masters.features.calls

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

internal fun SessionDescription.payload(): SdpPayload {
    // Any type other than offer, answer or pranswer is sent as "rollback".
    val typeName = when (type) {
        SessionDescription.Type.OFFER -> "offer"
        SessionDescription.Type.ANSWER -> "answer"
        SessionDescription.Type.PRANSWER -> "pranswer"
        else -> "rollback"
    }
    return SdpPayload(type = typeName, sdp = description)
}

internal fun SdpPayload.toRtc(): SessionDescription {
    // Unrecognised type strings, such as "foo", are read as OFFER.
    val rtcType = when (type) {
        "answer" -> SessionDescription.Type.ANSWER
        "pranswer" -> SessionDescription.Type.PRANSWER
        "rollback" -> SessionDescription.Type.ROLLBACK
        else -> SessionDescription.Type.OFFER
    }
    return SessionDescription(rtcType, sdp)
}

/**
 * A null sdpMid reaches WebRTC as an empty string.
 */
internal fun IceCandidatePayload.toRtc(): IceCandidate =
    IceCandidate(sdpMid ?: "", sdpMLineIndex, candidate)
