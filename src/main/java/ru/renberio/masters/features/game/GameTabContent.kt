/*
 * Picks which section to compose for the current game tab, handing every section the same engine
 * instance this class holds.
 */
package ru.renberio.masters.features.game

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/**
 * Содержимое активной вкладки игры внутри AnimatedContent.
 */
internal class GameTabContent(private val engine: GameEngine) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, tab: GameEngine.Tab) {
        // Switching tabs only changes which section is composed; the engine passed in stays the
        // same object.
        when (tab) {
            GameEngine.Tab.Slots -> SlotsSection(engine)
            GameEngine.Tab.Wheel -> WheelSection(engine)
            GameEngine.Tab.Scratch -> ScratchSection(engine)
            GameEngine.Tab.Shop -> ShopSection(engine)
        }
    }
}
