package ru.renberio.masters.features.mood

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the preview player when the effect leaves the composition.
 */
class MoodCreateDraftPreviewDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // After release the player cannot be reused, so a new effect needs a new player.
        player.release()
    }
}
