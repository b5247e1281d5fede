/*
 * On leaving composition, detaches the engine's haptic view, then disposes the engine.
 */
package ru.renberio.masters.features.game

import androidx.compose.runtime.DisposableEffectResult

/**
 * Очистка при выходе с экрана игры.
 */
internal class GameScreenDisposable(private val engine: GameEngine) : DisposableEffectResult {
    override fun dispose() {
        engine.hapticView = null
        engine.dispose()
    }
}
