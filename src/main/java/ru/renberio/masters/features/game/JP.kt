/*
 * Holds shared colors and a gold linear gradient for game screens, each built once when the object
 * is first used.
 */
package ru.renberio.masters.features.game

import androidx.compose.ui.graphics.Brush

import ru.renberio.masters.core.ui.design.hex

/**
 * Цвета и золотой градиент игровых экранов.
 */
object JP {
    val bg = hex(0x0F172A)
    val card = hex(0x1E293B)
    val deep = hex(0x0B1222)
    val gold = hex(0xFBBF24)
    val green = hex(0x34D399)
    val muted = hex(0x94A3B8)
    val line = hex(0x94A3B8, 0.18f)

    /**
     * The gradient starts from gold and ends at an inline color that has no field of its own.
     */
    val goldGradient = Brush.linearGradient(listOf(gold, hex(0xD97706)))
}
