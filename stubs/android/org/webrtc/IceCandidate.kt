// Stand-in for org.webrtc.IceCandidate of the WebRTC Android library (io.github.webrtc-sdk:android),
// whose engine is Android native code that no JVM loads. Only the members the calls feature uses.
package org.webrtc

/** One ICE candidate line ([sdp]) for the media section [sdpMid] / [sdpMLineIndex]. */
class IceCandidate(
    @JvmField val sdpMid: String,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
)
