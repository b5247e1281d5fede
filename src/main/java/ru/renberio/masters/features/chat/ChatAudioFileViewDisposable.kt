/*
 * Stops the voice player model when the Compose effect that owns it is disposed.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.DisposableEffectResult

class ChatAudioFileViewDisposable(
    private val model: VoicePlayerModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.stop()
    }
}
