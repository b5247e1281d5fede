/*
 * Chooses Russian plural word forms by number and formats percent values, with no state of its
 * own.
 */
package ru.renberio.masters.features.home

import kotlin.math.abs
import kotlin.math.roundToLong

/** Russian plural forms and percent labels. */
object Plural {
    /** 1 заказ, 2 заказа, 5 заказов; 11–14 take the "many" form. */
    fun pick(n: Int, one: String, few: String, many: String): String {
        // abs makes negatives behave like positives; 112 gives n100 = 12 → many, while 21 gives
        // n10 = 1 → one.
        val n100 = abs(n) % 100
        val n10 = n100 % 10
        return when {
            n100 in 11..14 -> many
            n10 == 1 -> one
            n10 in 2..4 -> few
            else -> many
        }
    }

    /** 30.0 → "30%", 12.5 → "12,5%". */
    fun percent(d: Double): String =
        if (d == d.roundToLong().toDouble()) "${d.roundToLong()}%"
        else String.format(java.util.Locale("ru"), "%.1f%%", d)
}
