/*
 * Formats ISO-8601 offset timestamps into short Russian UI strings: relative age, local day.month
 * and hour:minute, plus a story-block message. Every formatter parses through parse, so
 * unparseable input gives an empty string or null instead of an exception.
 */
package ru.renberio.masters.features.mood

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object MoodTime {
    private fun parse(iso: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(iso) }.getOrNull()

    /** «только что» / «5 мин назад» / «1 ч назад» относительно сейчас. */
    fun ago(iso: String): String {
        val t = parse(iso) ?: return ""
        // Future timestamps clamp to 0 and read as «только что»; hours use integer division, so
        // 125 minutes gives «2 ч назад».
        val m = Duration.between(t, OffsetDateTime.now()).toMinutes().coerceAtLeast(0)
        return when {
            m < 1L -> "только что"
            m < 60L -> "$m мин назад"
            else -> "${m / 60} ч назад"
        }
    }

    /** «11.07» в локальном времени (без слова «до»). */
    fun ddMM(iso: String?): String? = iso?.let { parse(it) }?.atZoneSameInstant(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("dd.MM"))

    /** «04:20». */
    fun hhmm(iso: String?): String? = iso?.let { parse(it) }?.atZoneSameInstant(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("HH:mm"))

    /**
     * Текст блокировки историй: «недоступны [до ДАТА]».
     */
    fun blockedText(me: MoodMe): String {
        // A null or unparseable blockedUntil leaves span empty, so the message drops the date.
        val span = if (me.blockedForever) "" else ddMM(me.blockedUntil)?.let { " до $it" } ?: ""
        return if (me.blockedForever) "Истории недоступны" else "Истории временно недоступны$span"
    }
}
