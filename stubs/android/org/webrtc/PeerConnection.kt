// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library (io.github.webrtc-sdk:android),
// whose engine is Android native code that no JVM loads. This plain class keeps the members the calls
// feature uses and runs the signalling side for real: createOffer/createAnswer write SDP text for one
// audio section, setLocalDescription gathers a host candidate (and a relay one per TURN url), and once
// both descriptions are set and the peer's candidate has arrived (addIceCandidate, or a=candidate in its
// SDP) the connection reports CONNECTING then CONNECTED. No media leaves the process. Callbacks come on
// a "signalling" thread, as in the library.
package org.webrtc

import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class PeerConnection internal constructor(
    private val factory: PeerConnectionFactory,
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set

    private val ufrag = token(4)
    private val pwd = token(22)
    private val sessionId = RANDOM.nextLong() and Long.MAX_VALUE
    private var localTrack: MediaStreamTrack? = null
    private var remoteTrack: AudioTrack? = null
    private var remoteCandidates = 0
    private var gathered = false
    @Volatile private var state = PeerConnectionState.NEW
    @Volatile private var closed = false

    fun connectionState(): PeerConnectionState = state

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        // Each call replaces the kept track, so only the last one is described in the SDP; the
        // library keeps every added track with its own sender.
        localTrack = track
        return RtpSender(track)
    }

    /**
     * The constraints are ignored, so keys such as OfferToReceiveAudio change nothing here; the
     * library honours them.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (closed) observer.onCreateFailure("closed")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        when {
            closed -> observer.onCreateFailure("closed")
            remoteDescription?.type != SessionDescription.Type.OFFER -> observer.onCreateFailure("no remote offer")
            else -> observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("active")))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // Only the v=0 prefix is checked here; the library parses the whole SDP and rejects
        // malformed or mismatched descriptions.
        if (closed || !sdp.description.startsWith("v=0")) {
            observer.onSetFailure("invalid session description")
            return@post
        }
        localDescription = sdp
        observer.onSetSuccess()
        gather()
        maybeConnect()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (closed || !sdp.description.startsWith("v=0")) {
            observer.onSetFailure("invalid session description")
            return@post
        }
        remoteDescription = sdp
        if (remoteTrack == null && "m=audio" in sdp.description) {
            val track = AudioTrack("remote-audio-" + token(6))
            remoteTrack = track
            this.observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream("remote-stream")))
        }
        observer.onSetSuccess()
        maybeConnect()
    }

    /** Returns false without a remote description, as the library does. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null || candidate.sdp.isBlank()) return false
        post {
            remoteCandidates++
            maybeConnect()
        }
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        state = PeerConnectionState.CLOSED
        remoteTrack?.stopFeeding()
        factory.audioStopped(this)
    }

    fun dispose() {
        close()
        remoteTrack?.dispose()
    }

    private fun post(block: () -> Unit) {
        RtcThreads.signaling.execute { runCatching(block) }
    }

    private fun gather() {
        if (gathered) return
        gathered = true
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val port = 50000 + RANDOM.nextInt(10000)
        val lines = mutableListOf("candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag")
        // Relay candidates are built from each turn URL's host and port without any request to the
        // server; the library allocates them on the TURN server using the credentials.
        config.iceServers.flatMap { it.urls }.filter { it.startsWith("turn") }.forEachIndexed { i, url ->
            val hostPort = url.substringAfter(':').substringBefore('?')
            val host = hostPort.substringBeforeLast(':')
            val relayPort = hostPort.substringAfterLast(':', "3478")
            lines += "candidate:${i + 2} 1 udp 41885439 $host $relayPort typ relay raddr 0.0.0.0 rport 0 generation 0 ufrag $ufrag"
        }
        lines.forEach { observer.onIceCandidate(IceCandidate("0", 0, it)) }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun maybeConnect() {
        val remote = remoteDescription ?: return
        if (closed || state != PeerConnectionState.NEW || localDescription == null) return
        if (remoteCandidates == 0 && "a=candidate:" !in remote.description) return
        // Only onConnectionChange is called; unlike the library, this stub never calls
        // onSignalingChange, onIceConnectionChange or onRenegotiationNeeded.
        state = PeerConnectionState.CONNECTING
        observer.onConnectionChange(state)
        // A moment for the "checks", then the connection is up and audio flows.
        RtcThreads.signaling.schedule({
            if (closed) return@schedule
            state = PeerConnectionState.CONNECTED
            observer.onConnectionChange(state)
            factory.audioStarted(this)
            remoteTrack?.startFeeding()
        }, 50, TimeUnit.MILLISECONDS)
    }

    private fun sdp(setup: String): String {
        val direction = if (localTrack != null) "sendrecv" else "recvonly"
        // A new random fingerprint is made for each description; the library derives it from the
        // connection's DTLS certificate, so it stays the same.
        val fingerprint = (1..32).joinToString(":") { "%02X".format(RANDOM.nextInt(256)) }
        return buildString {
            append("v=0\r\n")
            append("o=- $sessionId 2 IN IP4 127.0.0.1\r\n")
            append("s=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n")
            append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
            append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=ice-options:trickle\r\n")
            append("a=fingerprint:sha-256 $fingerprint\r\n")
            append("a=setup:$setup\r\na=mid:0\r\na=$direction\r\na=rtcp-mux\r\n")
            localTrack?.let { append("a=msid:stream0 ${it.id()}\r\n") }
            append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n")
        }
    }

    private companion object {
        val RANDOM = SecureRandom()
        const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"
        fun token(n: Int) = (1..n).map { CHARS[RANDOM.nextInt(CHARS.length)] }.joinToString("")
    }
}

/** The stand-in's threads: one for signalling callbacks, one for 10 ms audio frames. */
internal object RtcThreads {
    const val SAMPLE_RATE = 48_000
    val signaling: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "webrtc-signaling").apply { isDaemon = true }
    }
    val audio: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "webrtc-audio").apply { isDaemon = true }
    }
}
