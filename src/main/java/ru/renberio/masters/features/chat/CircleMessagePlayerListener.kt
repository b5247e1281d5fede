/*
 * Mirrors ExoPlayer callbacks into Compose state: the clip length once the player is ready, a
 * rewind to the start when playback ends, and a failure flag on any player error.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

class CircleMessagePlayerListener(
    private val player: ExoPlayer,
    private val durationState: MutableLongState,
    private val isPlayingState: MutableState<Boolean>,
    private val progressState: MutableFloatState,
    private val currentState: MutableLongState,
    private val failedState: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // player.duration is negative while unknown, so it is clamped to 0.
        if (playbackState == Player.STATE_READY) durationState.longValue = max(0L, player.duration)
        if (playbackState == Player.STATE_ENDED) {
            isPlayingState.value = false
            progressState.floatValue = 0f
            currentState.longValue = 0L
            // Pausing and seeking to 0 rewinds the clip so the next play starts over.
            player.pause()
            player.seekTo(0L)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        failedState.value = true
    }
}
