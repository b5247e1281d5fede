/*
 * Picks one of seven fixed colour pairs by integer id and paints it as a vertical gradient brush.
 */
package ru.renberio.masters.core.ui.design

import androidx.compose.ui.graphics.Brush
import kotlin.math.abs

object AvatarGradient {

    private val pairs: List<Pair<Int, Int>> = listOf(
        0xFF885E to 0xFF516A,
        0xFFCD6A to 0xFFA85C,
        0x82B1FF to 0x665FFF,
        0xA0DE7E to 0x54CB68,
        0x53EDD6 to 0x28C9B7,
        0x72D5FD to 0x2A9EF1,
        0xE0A2F3 to 0xD669ED,
    )

    fun brush(id: Int): Brush {
        // For id -9, abs gives 9 and 9 % 7 = 2, so the third pair is used.
        val p = pairs[abs(id) % pairs.size]
        return Brush.verticalGradient(listOf(hex(p.first.toLong()), hex(p.second.toLong())))
    }
}
