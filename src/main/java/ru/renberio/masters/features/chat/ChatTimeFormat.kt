/*
 * Formats chat timestamps for display in the device's time zone. ISO-8601 strings are parsed by
 * date() and converted by local(). short() then picks a format by comparing the message's day with
 * today, taken from the replaceable now clock. shortenDates separately rewrites ISO dates and
 * drops seconds inside finished text.
 */
package ru.renberio.masters.features.chat

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Regex

object ChatTimeFormat {
    private val ru = Locale("ru", "RU")
    private val time = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("dd.MM HH:mm", ru)
    private val full = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm", ru)

    // Укоротить ISO-даты/секунды в готовом тексте: `2026-07-04 11:07:43` → `04.07.2026 11:07`.
    private val dateRe: Regex = Regex("""\b(\d{4})-(\d{2})-(\d{2})\b""")
    private val timeRe: Regex = Regex("""\b(\d{1,2}:\d{2}):\d{2}\b""")

    fun shortenDates(text: String): String {
        var s = text.replace(dateRe) { m -> "${m.groupValues[3]}.${m.groupValues[2]}.${m.groupValues[1]}" }
        s = s.replace(timeRe) { m -> m.groupValues[1] }
        return s
    }

    /**
     * Clock source for short, nowIso and today; assigning a fixed Instant makes their output
     * predictable.
     */
    var now: () -> Instant = { Instant.now() }

    // Разбор ISO8601 (с оффсетом или `Z`).
    fun date(iso: String): Instant? =
        try {
            OffsetDateTime.parse(iso).toInstant()
        } catch (e: Exception) {
            // Fallback for strings that OffsetDateTime.parse rejects; if Instant.parse also
            // throws, the result is null.
            try {
                Instant.parse(iso)
            } catch (e1: Exception) {
                null
            }
        }

    fun local(iso: String): ZonedDateTime? = date(iso)?.atZone(ZoneId.systemDefault())

    fun short(iso: String): String {
        // Unparseable input is returned unchanged instead of failing.
        val zoned = local(iso) ?: return iso
        val today = now().atZone(ZoneId.systemDefault()).toLocalDate()
        val day = zoned.toLocalDate()
        return when {
            day == today -> zoned.format(time)
            day == today.minusDays(1) -> "вчера ${zoned.format(time)}"
            // A day in the current year other than today or yesterday, such as 5 March, gives
            // "05.03 14:20"; other years add a two-digit year.
            day.year == today.year -> zoned.format(dayMonth)
            else -> zoned.format(full)
        }
    }

    // now() в формате ISO8601 с локальным оффсетом.
    fun nowIso(): String = OffsetDateTime.ofInstant(now(), ZoneId.systemDefault()).toString()

    fun today(): LocalDate = now().atZone(ZoneId.systemDefault()).toLocalDate()
}
