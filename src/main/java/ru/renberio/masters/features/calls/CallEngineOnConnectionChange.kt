/*
 * Passes peer-connection state changes to the call engine, dropping changes from any connection
 * that has since been replaced.
 */
package ru.renberio.masters.features.calls

import org.webrtc.PeerConnection

internal fun CallEngine.onConnectionChangeBody(created: PeerConnection, newState: PeerConnection.PeerConnectionState) {
    if (CallEngine.peerConnection != created) return
    CallEngine.handleConnectionStateChange(newState)
}
