// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library (io.github.webrtc-sdk:android),
// whose engine is Android native code that no JVM loads. Only the members the calls feature uses: it makes
// the stand-in PeerConnection, audio source and audio track, and starts/stops the audio device module's
// capture while one of its connections is up.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor(private val adm: AudioDeviceModule?) {
    private val live = HashSet<PeerConnection>()
    @Volatile private var disposed = false

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        private var adm: AudioDeviceModule? = null
        fun setAudioDeviceModule(adm: AudioDeviceModule) = apply { this.adm = adm }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(adm)
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(this, config, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun dispose() {
        disposed = true
        adm?.release()
    }

    @Synchronized
    internal fun audioStarted(pc: PeerConnection) {
        if (live.add(pc) && live.size == 1) (adm as? JavaAudioDeviceModule)?.startRecording()
    }

    @Synchronized
    internal fun audioStopped(pc: PeerConnection) {
        if (live.remove(pc) && live.isEmpty()) (adm as? JavaAudioDeviceModule)?.stopRecording()
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic fun builder() = Builder()
    }
}
