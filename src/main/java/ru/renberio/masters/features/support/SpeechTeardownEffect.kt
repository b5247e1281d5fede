package ru.renberio.masters.features.support

import androidx.compose.runtime.DisposableEffectResult

/** Tears down the speech recognition service on dispose. */
class SpeechTeardownEffect(
    private val speech: SpeechRecognitionService,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        speech.teardown()
    }
}
