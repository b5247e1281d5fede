/*
 * Keeps one audio call at a time in a process-wide object whose Compose-observable fields are
 * changed on the main thread through scope. Control enters from the call window's actions and from
 * socket frames in handleSignal. Both move status only through changeStatus, and every ending goes
 * through cleanup, which resets the fields and passes the WebRTC objects to releaseMedia. The
 * factory is built once, on first use, and kept; a PeerConnection, local track and recorder are
 * built per call. attach must run before a call, because building the factory and checking the
 * microphone permission both need its Context.
 */
package ru.renberio.masters.features.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule
import ru.renberio.masters.core.state.MasterContext

/**
 * Движок звонка 1:1 поверх WebRTC и сокета [CallSignalSocketClient].
 *
 * Исходящий: [startCall] → TURN-креды, оффер, CALL_INVITE ([runOutgoingCall]); CALL_ACCEPT
 * с ответом переводит в CONNECTING, соединение PeerConnection — в IN_CALL.
 * Входящий: CALL_INVITE → INCOMING; [acceptCall] отвечает CALL_ACCEPT ([acceptCallFlow]),
 * [rejectCall] — CALL_REJECT. CALL_HANGUP/CALL_REJECT собеседника и [hangUp] завершают
 * звонок через [cleanup]. [generation] растёт с каждым звонком и каждым завершением:
 * шаги, пережившие свой звонок, по нему выходят.
 *
 * Состояние (status, peer, duration, …) — Compose-state: его читает [CallOverlay].
 */
object CallEngine {
    /**
     * Main.immediate runs a launch inline when it is already on the main thread. SupervisorJob
     * keeps one failed child from cancelling the rest.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Загрузка записи переживает сам звонок. */
    val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Освобождение WebRTC-ресурсов — по очереди на одном потоке. */
    val teardownDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { r -> Thread(r, "call-teardown").apply { isDaemon = true } }
            .asCoroutineDispatcher()

    /**
     * Private set leaves changeStatus, and cleanup through it, as the only writers, so
     * onStatusChange fires on each real transition.
     */
    var status by mutableStateOf(CallStatus.IDLE)
        private set
    var peer by mutableStateOf<CallPeer?>(null)
        internal set
    /**
     * CallViewState.statusText reads this as seconds: 125 shows as 2:05.
     */
    var duration by mutableIntStateOf(0)
    var errorMessage by mutableStateOf<String?>(null)
    var isMuted by mutableStateOf(false)
        private set
    var isSpeakerOn by mutableStateOf(false)
        private set

    var onStatusChange: ((CallStatus) -> Unit)? = null
    /** Запрос разрешения микрофона, ставится окном звонка (true — выдано). */
    var micPermissionRequester: (suspend () -> Boolean)? = null

    /**
     * handleSignal treats a frame as belonging to this call only if its callId equals this one.
     * cleanup nulls it, so late frames from an ended call are dropped.
     */
    var callId: String? = null
    val currentCallId: String? get() = callId
    /**
     * startCall, onInvite and cleanup bump this. acceptCall only reads it, since the call got its
     * number when the invite arrived.
     */
    var generation = 0
        private set
    /**
     * This is set before the outgoing coroutine starts, while status is still IDLE, so a second
     * startCall or a new invite is refused in the meantime. cleanup clears it.
     */
    var isStarting = false

    var peerConnection: PeerConnection? = null
    var recorder: CallRecorder? = null
    var remoteAudioTrack: AudioTrack? = null
    var remoteSink: AudioTrackSink? = null
    /**
     * Holds candidates that arrive before the remote description is set, since addIceCandidate
     * needs that description. It is cleared on each invite and in cleanup.
     */
    val pendingCandidates = mutableListOf<IceCandidatePayload>()

    var inviteTimeoutJob: Job? = null
    var reconnectGraceJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var durationJob: Job? = null
    private var errorJob: Job? = null

    private var appContext: Context? = null
    private var factory: PeerConnectionFactory? = null
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    /**
     * Holds the caller's offer from CALL_INVITE until acceptCall answers it.
     */
    private var pendingOffer: SdpPayload? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    fun myDisplayName(): String = MasterContext.fullName

    fun changeStatus(s: CallStatus) {
        if (status == s) return
        status = s
        // An outgoing call passes through both OUTGOING and CONNECTING, so beginCall runs at each.
        // An incoming call reaches it only at CONNECTING.
        if (s == CallStatus.OUTGOING || s == CallStatus.CONNECTING) CallAudio.beginCall()
        onStatusChange?.invoke(s)
    }

    // ---- Управление ------------------------------------------------------------------

    fun startCall(type: CallUserType, id: Int, name: String) {
        if (status != CallStatus.IDLE || isStarting) return
        isStarting = true
        errorMessage = null
        val gen = ++generation
        scope.launch { runOutgoingCall(gen, type, id, name) }
    }

    fun acceptCall() {
        if (status != CallStatus.INCOMING) return
        // If any piece of the invite is missing, accept does nothing and the call stays INCOMING.
        val cid = callId ?: return
        val offer = pendingOffer ?: return
        val p = peer ?: return
        val gen = generation
        changeStatus(CallStatus.CONNECTING)
        // The timeout is armed before the answer flow is launched, just as CALL_ACCEPT does on the
        // outgoing side.
        connectTimeoutJob = scope.launch { armConnectTimeout() }
        scope.launch { acceptCallFlow(gen, cid, offer, p) }
    }

    fun rejectCall() {
        if (status != CallStatus.INCOMING) return
        val cid = callId
        // send reports whether the frame went out; with no peer this is false as well.
        val sent = peer?.let { CallSignalSocketClient.send(CallSignalMessage("CALL_REJECT", it.type, it.id, callId = cid)) } ?: false
        // Without the socket the backend still learns of the decline.
        if (!sent && cid != null) uploadScope.launch { runCatching { CallsApi.decline(cid) } }
        cleanup(null)
    }

    fun hangUp() {
        when (status) {
            CallStatus.IDLE -> return
            // An unanswered incoming call is declined, so the caller gets CALL_REJECT rather than
            // CALL_HANGUP.
            CallStatus.INCOMING -> rejectCall()
            else -> {
                peer?.let { CallSignalSocketClient.send(CallSignalMessage("CALL_HANGUP", it.type, it.id, callId = callId)) }
                cleanup(null)
            }
        }
    }

    fun toggleMute() {
        isMuted = !isMuted
        // Before media exists the track is null, but setupLocalAudio applies isMuted to the new
        // track, so an early toggle still holds.
        localAudioTrack?.setEnabled(!isMuted)
    }

    fun toggleSpeaker() {
        val on = !isSpeakerOn
        // The flag changes only when CallAudio.setSpeaker returns true.
        if (CallAudio.setSpeaker(on)) isSpeakerOn = on
    }

    // ---- Сигналинг -------------------------------------------------------------------

    /** Кадр с сокета (главный поток). Кадры чужого звонка игнорируются. */
    internal fun handleSignal(msg: CallSignalMessage) {
        // A frame with no callId never counts as mine, and neither does any frame while callId is
        // null.
        val mine = msg.callId != null && msg.callId == callId
        when (msg.type) {
            "CALL_INVITE" -> onInvite(msg)
            "CALL_ACCEPT" -> {
                val pc = peerConnection
                val sdp = msg.sdp
                // An answer is applied only while this side is still OUTGOING, which also drops a
                // repeated CALL_ACCEPT.
                if (!mine || status != CallStatus.OUTGOING || pc == null || sdp == null) return
                inviteTimeoutJob?.cancel()
                inviteTimeoutJob = null
                changeStatus(CallStatus.CONNECTING)
                connectTimeoutJob = scope.launch { armConnectTimeout() }
                scope.launch { handleRemoteSdp(pc, sdp) }
            }
            "CALL_ICE_CANDIDATE" -> {
                val c = msg.candidate ?: return
                if (!mine) return
                val pc = peerConnection
                // A candidate is added at once when the remote description exists. Otherwise it is
                // buffered, including when there is no peer connection at all.
                if (pc?.remoteDescription != null) pc.addIceCandidate(c.toRtc()) else pendingCandidates.add(c)
            }
            "CALL_REJECT" -> if (mine) cleanup(if (status == CallStatus.OUTGOING) "Абонент отклонил звонок" else null)
            "CALL_HANGUP" -> if (mine) cleanup(null)
        }
    }

    private fun onInvite(msg: CallSignalMessage) {
        val cid = msg.callId ?: return
        val offer = msg.sdp ?: return
        val from = CallPeer(msg.fromUserType ?: CallUserType.MANAGER, msg.fromUserId ?: 0, msg.fromName.orEmpty())
        // A repeated invite for the current call is ignored rather than treated as busy.
        if (cid == callId) return
        if (status != CallStatus.IDLE || isStarting) {
            // Busy: the caller hears a decline at once.
            CallSignalSocketClient.send(CallSignalMessage("CALL_REJECT", from.type, from.id, callId = cid))
            return
        }
        generation++
        errorMessage = null
        pendingCandidates.clear()
        callId = cid
        pendingOffer = offer
        peer = from
        changeStatus(CallStatus.INCOMING)
    }

    // ---- WebRTC ----------------------------------------------------------------------

    fun createPeerConnection(turn: TurnCredentials): PeerConnection? {
        val f = factory ?: createFactory() ?: return null
        // With no TURN URLs, the configuration has no ICE servers at all.
        val servers = if (turn.urls.isEmpty()) emptyList() else listOf(
            PeerConnection.IceServer.builder(turn.urls)
                .setUsername(turn.username)
                .setPassword(turn.password)
                .createIceServer(),
        )
        // The observer is built before the PeerConnection exists, so it gets this holder, which is
        // filled right after creation. A callback fired before then sees an empty holder.
        val created = Ref.ObjectRef<PeerConnection>()
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(servers), PeerConnectionObserver(created)) ?: return null
        created.element = pc
        return pc
    }

    private fun createFactory(): PeerConnectionFactory? {
        val ctx = appContext ?: return null
        return runCatching {
            // initialize runs only on this path, that is, while no factory exists. Any throw here
            // yields null and leaves factory unset.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
            // Microphone chunks feed the call recording.
            val adm = JavaAudioDeviceModule.builder(ctx)
                .setSamplesReadyCallback { s -> recorder?.onMic(s.data, s.sampleRate, s.channelCount) }
                .createAudioDeviceModule()
            PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        }.getOrNull()?.also { factory = it }
    }

    fun setupLocalAudio(pc: PeerConnection) {
        val f = factory ?: return
        val source = f.createAudioSource(MediaConstraints())
        val track = f.createAudioTrack("audio0", source)
        track.setEnabled(!isMuted)
        pc.addTrack(track, listOf("stream0"))
        audioSource = source
        localAudioTrack = track
        // A fresh recorder is made for each call and given the cache dir; it is null if attach
        // never ran.
        recorder = appContext?.let { CallRecorder(it.cacheDir) }
    }

    suspend fun createOffer(pc: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { pc.createOffer(CreateOfferSdpObserver(it), MediaConstraints()) }

    suspend fun createAnswer(pc: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { pc.createAnswer(CreateAnswerSdpObserver(it), MediaConstraints()) }

    suspend fun setLocalDescription(pc: PeerConnection, sdp: SessionDescription) =
        suspendCancellableCoroutine { pc.setLocalDescription(SetLocalDescriptionAdapter(it), sdp) }

    suspend fun setRemoteDescription(pc: PeerConnection, sdp: SessionDescription) =
        suspendCancellableCoroutine { pc.setRemoteDescription(SetRemoteDescriptionAdapter(it), sdp) }

    /** Состояние PeerConnection: соединились — разговор; обрыв — окно переподключения. */
    fun handleConnectionStateChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                reconnectGraceJob?.cancel()
                reconnectGraceJob = null
                // A reconnect after a drop only clears the grace job; the timer and recording are
                // already running and are not restarted.
                if (status == CallStatus.IN_CALL) return
                connectTimeoutJob?.cancel()
                changeStatus(CallStatus.IN_CALL)
                duration = 0
                durationJob = scope.launch { tickDuration() }
                recorder?.beginCapture()
            }
            PeerConnection.PeerConnectionState.DISCONNECTED ->
                if (status == CallStatus.IN_CALL && reconnectGraceJob == null) {
                    reconnectGraceJob = scope.launch { awaitReconnectGrace() }
                }
            PeerConnection.PeerConnectionState.FAILED -> cleanup("Связь потеряна")
            else -> Unit
        }
    }

    /** Снимает текущие WebRTC-объекты и освобождает их на [teardownDispatcher]. */
    fun releaseMedia() {
        // Fields are copied and nulled on the caller's thread first, so a call that starts right
        // away builds fresh objects instead of sharing ones being released.
        val remote = remoteAudioTrack
        val sink = remoteSink
        val pc = peerConnection
        val local = localAudioTrack
        val source = audioSource
        val rec = recorder
        val finishedCallId = callId
        remoteAudioTrack = null
        remoteSink = null
        peerConnection = null
        localAudioTrack = null
        audioSource = null
        recorder = null
        // This is a new scope with no parent Job, so cancelling scope does not stop a teardown.
        // The single thread runs teardowns one after another.
        CoroutineScope(teardownDispatcher).launch {
            releaseMediaAndUpload(remote, sink, finishedCallId, pc, local, source, rec)
        }
    }

    suspend fun waitForPreviousTeardown() = waitForTeardownDispatcher()

    /** Разрешение на микрофон: уже есть — сразу; иначе спрашивает окно звонка; отказ — исключение. */
    suspend fun requestMicrophonePermission() {
        // Every failure is a SecurityException, so the caller can catch one type.
        val ctx = appContext ?: throw SecurityException("no context")
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return
        val requester = micPermissionRequester ?: throw SecurityException("no permission UI")
        if (!requester()) throw SecurityException("microphone denied")
    }

    /** Завершает звонок локально: таймеры, медиа, состояние; [reason] показывается 4 с. */
    fun cleanup(reason: String?) {
        generation++
        inviteTimeoutJob?.cancel()
        inviteTimeoutJob = null
        connectTimeoutJob?.cancel()
        reconnectGraceJob?.cancel()
        reconnectGraceJob = null
        durationJob?.cancel()
        // This must come before callId is cleared, because releaseMedia copies callId as the id of
        // the finished call.
        releaseMedia()
        pendingCandidates.clear()
        pendingOffer = null
        callId = null
        peer = null
        isStarting = false
        isMuted = false
        isSpeakerOn = false
        duration = 0
        CallAudio.endCall()
        // Status becomes IDLE only after every field is reset, so observers of onStatusChange see
        // a clean state.
        changeStatus(CallStatus.IDLE)
        errorMessage = reason
        errorJob?.cancel()
        if (reason != null) errorJob = scope.launch { clearErrorAfterDelay() }
    }
}
