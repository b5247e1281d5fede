// Stand-in for LiveKit's tracks (io.livekit.android.room.track): tracks carry no media here, since
// there is no WebRTC engine. Only the members the app calls.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

class TrackPublication(val track: Track?, val source: Track.Source) {
    var muted: Boolean = false
        internal set
}

open class AudioTrack(name: String) : Track(name)

class LocalAudioTrack(name: String) : AudioTrack(name)

open class VideoTrack(name: String) : Track(name) {
    internal val renderers = mutableListOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        if (renderer !in renderers) renderers += renderer
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        renderers -= renderer
    }
}

class LocalVideoTrack(name: String) : VideoTrack(name) {
    var position: CameraPosition = CameraPosition.FRONT
        private set

    /**
     * deviceId is ignored and only position is recorded; LiveKit's switchCamera moves capture to
     * the chosen camera.
     */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        if (position != null) this.position = position
    }
}

enum class CameraPosition { FRONT, BACK }
