/*
 * Leaves the session when the effect is disposed, but skips leaving while the shared closing flag
 * is true.
 */
package ru.renberio.masters.features.conference

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class LeaveSessionOnDispose(
    private val session: ConferenceSession,
    private val closing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() { if (!closing.value) session.leave() }
}
