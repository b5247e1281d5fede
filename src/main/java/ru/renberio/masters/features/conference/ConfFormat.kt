/*
 * Formats a participant count with its Russian plural noun.
 */
package ru.renberio.masters.features.conference

object ConfFormat {
    fun people(n: Int): String {
        val m = n % 10; val h = n % 100
        if (m == 1 && h != 11) return "$n участник"
        // 12 falls through to участников; 22 stays участника.
        if (m in 2..4 && (h < 12 || h >= 15)) return "$n участника"
        return "$n участников"
    }
}
