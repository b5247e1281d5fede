// Stand-in for org.webrtc.SessionDescription of the WebRTC Android library (io.github.webrtc-sdk:android),
// whose engine is Android native code that no JVM loads. Only the members the calls feature uses.
package org.webrtc

/** An SDP offer or answer: its [type] and its SDP text. */
class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}
