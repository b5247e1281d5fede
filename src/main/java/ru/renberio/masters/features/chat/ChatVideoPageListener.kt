/*
 * Mirrors player events into Compose state for a chat video page: the playing flag, first-frame
 * visibility, known duration and an error flag. When playback ends, it pauses and rewinds so the
 * video can be started again from the beginning.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ChatVideoPageListener internal constructor(
    private val player: ExoPlayer,
    private val playing: MutableState<Boolean>,
    private val firstFrameVisible: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val failed: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Buffering with playWhenReady still counts as playing
        playing.value = isPlaying || (player.playWhenReady && player.getPlaybackState() == Player.STATE_BUFFERING)
    }
    override fun onRenderedFirstFrame() {
        firstFrameVisible.value = true
    }
    override fun onPlaybackStateChanged(state: Int) {
        // The duration is stored only when the player is ready and reports a positive value,
        // because it is unset and negative before that.
        if (state == Player.STATE_READY && player.getDuration() > 0) {
            duration.longValue = player.getDuration()
        }
        // Ended: rewind and stop
        if (state == Player.STATE_ENDED) {
            player.pause()
            player.seekTo(0L)
            playing.value = false
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        // Once set, the flag stays true; this listener never clears it.
        failed.value = true
    }
}
