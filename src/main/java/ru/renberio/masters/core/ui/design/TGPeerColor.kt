package ru.renberio.masters.core.ui.design

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/**
 * Палитра пиров M-кита: 7 градиентов + цвет имени. Индекс выбирается
 * от seed, чтобы один и тот же seed всегда давал один цвет.
 */
object TGPeerColor {
    // (top, bottom) RGB
    private val gradients = listOf(
        0xFF885E to 0xFF516A,
        0xFFCD6A to 0xFFA85C,
        0xE0A2F3 to 0xD669ED,
        0xA0DE7E to 0x54CB68,
        0x53EDD6 to 0x28C9B7,
        0x72D5FD to 0x2A9EF1,
        0xFFA8A8 to 0xFF719A
    )
    /**
     * Must have as many entries as gradients, since both lists are indexed by index(seed).
     */
    private val names = listOf(
        0xCC5049L, 0xD67722L, 0x955CDBL, 0x40A920L, 0x309EBAL,
        0x368AD1L, 0xC7508BL
    )

    /**
     * abs keeps the index non-negative for negative seeds. For example, seed -9 gives 9 % 7 = 2.
     */
    fun index(seed: Int): Int = (abs(seed)) % gradients.size

    fun brush(seed: Int): Brush {
        val (top, bottom) = gradients[index(seed)]
        return Brush.verticalGradient(listOf(hex(top.toLong()), hex(bottom.toLong())))
    }

    fun name(seed: Int): Color = hex(names[index(seed)])
}
