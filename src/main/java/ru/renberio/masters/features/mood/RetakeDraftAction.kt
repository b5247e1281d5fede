/*
 * Wraps a draft action as a no-argument callback that carries the draft, the UI flags, the camera
 * and a completion callback.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.MutableState

internal class RetakeDraftAction(
    @JvmField
    public final val draft: StoryDraft,
    @JvmField
    public final val busy: MutableState<Boolean>,
    @JvmField
    public final val draftState: MutableState<StoryDraft?>,
    @JvmField
    public final val rebind: MutableState<Boolean>,
    @JvmField
    public final val camera: StoryCamera,
    @JvmField
    public final val onDone: () -> Unit
) : Function0<kotlin.Unit> {
    public override fun invoke(): Unit {
        // Passes every captured value to runDraftAction unchanged.
        return runDraftAction(draft, busy, draftState, rebind, camera, onDone)
    }
}
