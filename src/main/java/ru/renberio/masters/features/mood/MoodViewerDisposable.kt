/*
 * When the Compose effect leaves, the listener is detached before the ExoPlayer is released, so it
 * gets no callbacks after release.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class MoodViewerDisposable(
    private val player: ExoPlayer, private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
