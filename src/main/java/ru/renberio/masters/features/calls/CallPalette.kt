/*
 * Keeps the call overlay's colors in one object, each value built once through hex.
 */
package ru.renberio.masters.features.calls

import ru.renberio.masters.core.ui.design.hex

/** Палитра оверлея звонка. */
object CallPalette {
    val bg = hex(0x0e1621)
    val surface = hex(0x17212b)
    val line = hex(0x334155)
    val green = hex(0x34c759)
    val red = hex(0xdc2626)
    val muted = hex(0x94a3b8)
}
