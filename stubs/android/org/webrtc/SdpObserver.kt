// Stand-in for org.webrtc.SdpObserver and org.webrtc.MediaConstraints of the WebRTC Android library
// (io.github.webrtc-sdk:android), whose engine is Android native code that no JVM loads.
package org.webrtc

/** Result callbacks of createOffer/createAnswer and setLocal/setRemoteDescription. */
interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

/** Constraints handed to offer/answer and audio-source creation; the stand-in keeps them only. */
class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = ArrayList()
    val optional: MutableList<KeyValuePair> = ArrayList()
}
