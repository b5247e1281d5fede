/*
 * Wraps moodViewerEffect as a named Function1 so the DisposableEffect body can be passed as an
 * object that carries the player and the viewer state. invoke only forwards the captured values
 * plus the scope, and it returns whatever moodViewerEffect produces.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer

/** Disposable effect of the mood viewer, bound to its player and viewer state. */
internal class MoodViewerEffectLambda(
    private val player: ExoPlayer,
    private val ready: MutableState<Boolean>,
    private val authors: List<MoodAuthor>,
    private val onDismiss: () -> Unit,
    private val authorIdx: MutableIntState,
    private val removed: SnapshotStateList<Int>,
    private val storyIdx: MutableIntState,
    private val progress: MutableFloatState
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The scope goes last and the arguments follow moodViewerEffect's parameter order, not the
     * constructor's. Keep the two in step when either changes.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = moodViewerEffect(player, ready, authors, onDismiss, authorIdx, removed, storyIdx, progress, scope)
}
