/*
 * Turns amounts into Russian-grouped whole-number strings for display.
 */
package ru.renberio.masters.core.model

import java.text.NumberFormat
import java.util.Locale

object Formatting {
    /** `"5900.00"` → `"5 900"` (ru-RU grouping). */
    fun money(value: String?): String {
        // Null or non-numeric input yields a dash instead of a number.
        val d = value?.toDoubleOrNull() ?: return "—"
        return money(d)
    }

    fun money(value: Double): String {
        val fmt = NumberFormat.getNumberInstance(Locale("ru", "RU"))
        // Fractions are rounded away, so 1234.6 prints as 1 235.
        fmt.maximumFractionDigits = 0
        return fmt.format(value)
    }
}
