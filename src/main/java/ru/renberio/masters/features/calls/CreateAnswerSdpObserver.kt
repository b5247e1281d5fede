package ru.renberio.masters.features.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SessionDescription

/** Resumes [cont] with the created answer, or with the creation error. */
class CreateAnswerSdpObserver(private val cont: CancellableContinuation<SessionDescription>) : SdpAdapter() {
    override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
    /**
     * A null error still produces an IllegalStateException, so the awaiting caller always receives
     * an exception.
     */
    override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
}
