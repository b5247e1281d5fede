/*
 * On disposal detaches the listener, then releases the player, so no callbacks reach state after
 * release.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: CircleMessagePlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
