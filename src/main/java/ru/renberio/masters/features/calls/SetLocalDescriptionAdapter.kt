/*
 * Bridges WebRTC's set-description callback to a suspended coroutine: success resumes it with
 * Unit, and failure resumes it by throwing an IllegalStateException that carries the error text.
 */
package ru.renberio.masters.features.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Колбэки корутин: резюмят continuation по итогу asynchronous SDP-операций. */
internal class SetLocalDescriptionAdapter(
    private val cont: CancellableContinuation<Unit>
) : SdpAdapter() {
    override fun onSetSuccess() {
        cont.resume(Unit)
    }

    override fun onSetFailure(error: String?) {
        cont.resumeWithException(IllegalStateException(error))
    }
}
