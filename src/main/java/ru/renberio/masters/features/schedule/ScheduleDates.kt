package ru.renberio.masters.features.schedule

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Работа с ISO-датами графика (LocalDate ↔ "yyyy-MM-dd" ↔ неделя). */
object ScheduleDates {

    private val iso = DateTimeFormatter.ISO_LOCAL_DATE

    fun isoString(date: LocalDate): String = date.format(iso)

    fun date(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    /**
     * Понедельник следующей недели относительно [from] (по умолчанию — сегодня).
     */
    fun nextWeekStart(from: LocalDate = LocalDate.now()): String {
        // Days to the next Monday: Wednesday gives (8-3)%7=5, Sunday gives 1, Monday gives 0.
        val toMonday = (8 - (if (from.dayOfWeek == DayOfWeek.SUNDAY) 0 else from.dayOfWeek.value)) % 7
        // Zero becomes 7, so the result is always a later Monday, never `from` itself.
        val monday = from.plusDays(if (toMonday == 0) 7L else toMonday.toLong())
        return isoString(monday)
    }

    /** 7 ISO-дат недели, начиная с [weekStart]. */
    fun weekDates(weekStart: String): List<String> {
        // An unparsable week start yields an empty list, not an exception.
        val start = date(weekStart) ?: return emptyList()
        return (0L..6L).map { isoString(start.plusDays(it)) }
    }
}
