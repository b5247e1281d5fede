/*
 * Cleans up a video page's player when its Compose effect is disposed: the listener is detached
 * first, then the player is released.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ChatVideoPageDisposable(
    private val player: ExoPlayer,
    private val listener: ChatVideoPageListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // After release the player cannot be used again.
        player.release()
    }
}
