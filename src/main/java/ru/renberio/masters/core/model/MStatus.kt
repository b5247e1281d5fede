/*
 * Maps each order status to a badge color, and decides whether its text is drawn dark and whether
 * it counts as urgent.
 */
package ru.renberio.masters.core.model

import androidx.compose.ui.graphics.Color
import ru.renberio.masters.core.ui.design.hex

/** Цвета и оформление статусов заказа. */
object MStatus {
    /**
     * The when has no else branch, so a new OrderStatus value fails to compile here until it gets
     * a color.
     */
    fun color(s: OrderStatus): Color = when (s) {
        OrderStatus.New -> hex(0xFF9500)
        OrderStatus.NotDistributed -> hex(0xFF6B00)
        OrderStatus.Accepted -> hex(0x3390EC)
        OrderStatus.InProgress -> hex(0x007AFF)
        OrderStatus.ComplexDiagnostics -> hex(0xAF52DE)
        OrderStatus.Ready -> hex(0x34C759)
        OrderStatus.DidNotAccept, OrderStatus.MasterRefusal -> hex(0xFF3B30)
        OrderStatus.ClientRefusal -> hex(0x8E8E93)
    }

    /** Статусы, текст которых рисуется тёмным цветом. */
    fun darkText(s: OrderStatus): Boolean = when (s) {
        OrderStatus.New, OrderStatus.NotDistributed, OrderStatus.Ready -> true
        else -> false
    }

    /**
     * The same pair as the first two darkText cases; Ready has dark text but is not urgent.
     */
    fun isUrgent(s: OrderStatus): Boolean =
        s == OrderStatus.New || s == OrderStatus.NotDistributed
}
