/*
 * Handles ExoPlayer callbacks for the mood viewer. It marks the viewer ready when playback can
 * start and advances to the next story when a video ends. On a playback error it marks ready and
 * shows a toast. It uses the same index, removed-list and progress states as the gesture handler,
 * so auto-advance goes through the same nextStory path as a tap.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import ru.renberio.masters.core.ui.design.MasterToast

internal class MoodViewerListener(
    private val ready: MutableState<Boolean>,
    private val authors: List<MoodAuthor>,
    private val onDismiss: () -> Unit,
    private val authorIdx: MutableIntState,
    private val removed: SnapshotStateList<Int>,
    private val storyIdx: MutableIntState,
    private val progress: MutableFloatState
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) setReady(ready, true)
        if (state == Player.STATE_ENDED) {
            nextStory(authors, onDismiss, authorIdx, removed, storyIdx, progress)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Ready is set even on failure, so code waiting on it is not left waiting for a video that
        // will never load.
        setReady(ready, true)
        MasterToast.show("Не удалось загрузить видео", false)
    }
}
