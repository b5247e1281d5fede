// Stand-in for org.webrtc.audio.AudioDeviceModule and JavaAudioDeviceModule of the WebRTC Android library
// (io.github.webrtc-sdk:android), whose engine is Android native code that no JVM loads. Only the members
// the calls feature uses. Where a device would capture the microphone, the stand-in hands silent 10 ms
// frames (48 kHz mono, 16 bit) to the samples callback while a connection is up.
package org.webrtc.audio

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

interface AudioDeviceModule {
    fun release()
    fun setSpeakerMute(mute: Boolean)
    fun setMicrophoneMute(mute: Boolean)
}

class JavaAudioDeviceModule private constructor(private val samplesReady: SamplesReadyCallback?) : AudioDeviceModule {
    /** One captured chunk: PCM bytes in [data]. */
    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class Builder internal constructor() {
        private var samplesReady: SamplesReadyCallback? = null
        fun setSamplesReadyCallback(callback: SamplesReadyCallback) = apply { samplesReady = callback }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(samplesReady)
    }

    private var capture: ScheduledFuture<*>? = null

    override fun release() = stopRecording()
    override fun setSpeakerMute(mute: Boolean) {}
    override fun setMicrophoneMute(mute: Boolean) {}

    @Synchronized
    internal fun startRecording() {
        if (capture != null) return
        capture = clock.scheduleAtFixedRate({
            // ENCODING_PCM_16BIT = 2
            samplesReady?.onWebRtcAudioRecordSamplesReady(AudioSamples(2, 1, RATE, ByteArray(RATE / 100 * 2)))
        }, 10, 10, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    internal fun stopRecording() {
        capture?.cancel(false)
        capture = null
    }

    companion object {
        private const val RATE = 48_000
        private val clock = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "webrtc-audio-record").apply { isDaemon = true }
        }

        @JvmStatic fun builder(context: Context) = Builder()
    }
}
