/*
 * Resumes a coroutine waiting on a remote description: normally on success, or with an
 * IllegalStateException holding the WebRTC error text on failure.
 */
package ru.renberio.masters.features.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class SetRemoteDescriptionAdapter(
    private val cont: CancellableContinuation<Unit>
) : SdpAdapter() {
    override fun onSetSuccess() {
        cont.resume(Unit)
    }

    override fun onSetFailure(error: String?) {
        cont.resumeWithException(IllegalStateException(error))
    }
}
