/*
 * Releases the ExoPlayer held in the shared player state when Compose disposes the effect that
 * returned this result.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposableEffect(
    private val playerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // With null in the state nothing is released, and the state is not cleared afterwards.
        playerState.value?.release()
    }
}
