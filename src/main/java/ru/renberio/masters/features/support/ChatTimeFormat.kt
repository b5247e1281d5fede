/*
 * Turns ISO-8601 timestamps with an offset into short labels for chat lists. short parses through
 * parse, then picks a pattern by how far that date lies from today.
 */
package ru.renberio.masters.features.support

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Форматирование времени ISO-8601 для списков чатов. */
object ChatTimeFormat {
    private val ru = Locale("ru", "RU")
    private val time = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("dd.MM HH:mm", ru)
    private val full = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm", ru)

    fun parse(iso: String): ZonedDateTime? = try {
        // The instant is shifted into the device's default zone, the same zone LocalDate.now uses
        // below.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
    } catch (_: Exception) {
        null
    }

    fun short(iso: String): String {
        // Unparseable input is shown unchanged.
        val date = parse(iso) ?: return iso
        val today = LocalDate.now()
        val d = date.toLocalDate()
        // Branches run in order, so yesterday still gets "вчера" when it falls in the previous
        // year.
        return when {
            d == today -> date.format(time)
            d == today.minusDays(1) -> "вчера " + date.format(time)
            d.year == today.year -> date.format(dayMonth)
            else -> date.format(full)
        }
    }
}
