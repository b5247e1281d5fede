/*
 * Shuts down the story camera when the owning disposable effect leaves composition.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.DisposableEffectResult

internal class MoodCreateCameraDisposable(private val camera: StoryCamera) : DisposableEffectResult {
    override fun dispose() {
        camera.shutdown()
    }
}
