/*
 * Forwards PeerConnection callbacks to CallEngine: each handled event launches a coroutine on
 * CallEngine.scope, so the WebRTC callback returns at once. Only ICE candidates, connection-state
 * changes and audio tracks are passed on, and every other callback is left empty.
 */
package ru.renberio.masters.features.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/** Обработчик событий RTCPeerConnection: ICE-кандидаты, состояние соединения, треки. */
internal class PeerConnectionObserver(private val created: Ref.ObjectRef<PeerConnection>) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) {
        // created.element is read when the coroutine runs, not when the observer is built, so it
        // sees the connection stored into the shared reference later.
        CallEngine.scope.launch { CallEngine.onIceCandidateBody(created.element, candidate) }
    }
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        CallEngine.scope.launch { CallEngine.onConnectionChangeBody(created.element, newState) }
    }
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        // Tracks that are not audio are dropped without launching anything.
        val audio = receiver.track() as? AudioTrack ?: return
        CallEngine.scope.launch { CallEngine.onAddTrackBody(created.element, audio) }
    }
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(channel: DataChannel) {}
    override fun onRenegotiationNeeded() {}
}
