// Stand-in for the media objects of the WebRTC Android library (io.github.webrtc-sdk:android):
// MediaStreamTrack, AudioTrack, AudioSource, AudioTrackSink, MediaStream, RtpReceiver, RtpSender and
// DataChannel. The library's engine is Android native code that no JVM loads; these plain classes keep
// the members the calls feature uses. A remote AudioTrack hands silent 10 ms frames (48 kHz mono, 16 bit)
// to its sinks while its connection is up, where a device would play the peer's voice.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile private var enabled = true
    @Volatile internal var disposed = false

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    open fun dispose() {
        disposed = true
    }
}

/** Receives the decoded audio of a track. */
fun interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    )
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    private val sinks = CopyOnWriteArrayList<AudioTrackSink>()
    private var feeding: ScheduledFuture<*>? = null

    fun addSink(sink: AudioTrackSink) {
        sinks += sink
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks -= sink
    }

    fun setVolume(volume: Double) {}

    /** Remote track: deliver a 10 ms frame to every sink each 10 ms until [stopFeeding]. */
    @Synchronized
    internal fun startFeeding() {
        if (feeding != null || disposed) return
        val frames = RtcThreads.SAMPLE_RATE / 100
        feeding = RtcThreads.audio.scheduleAtFixedRate({
            val buf = ByteBuffer.allocateDirect(frames * 2)
            sinks.forEach { it.onData(buf.duplicate(), 16, RtcThreads.SAMPLE_RATE, 1, frames, System.currentTimeMillis()) }
        }, 10, 10, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    internal fun stopFeeding() {
        feeding?.cancel(false)
        feeding = null
    }

    override fun dispose() {
        stopFeeding()
        super.dispose()
    }
}

open class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class MediaStream internal constructor(private val id: String) {
    fun getId(): String = id
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpSender internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

/** Never opened by the calls feature; present for PeerConnection.Observer.onDataChannel. */
class DataChannel internal constructor()
