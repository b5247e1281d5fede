package ru.renberio.masters.features.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SessionDescription

/** Resumes [cont] with the created offer, or with the creation error. */
class CreateOfferSdpObserver(private val cont: CancellableContinuation<SessionDescription>) : SdpAdapter() {
    override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
    /**
     * Both callbacks resume the continuation, so the suspended offer request always completes
     * either way.
     */
    override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
}
