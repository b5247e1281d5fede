/*
 * Computes the Monday that starts next week and a Russian label for its seven days.
 */
package ru.renberio.masters.features.home

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Утилиты недельного расписания.
 */
object ScheduleDates {
  /** Ближайший понедельник строго после from. */
  fun nextWeekStart(from: LocalDate = LocalDate.now()): LocalDate {
    // Shifting Sunday to 0 makes (8 - dow) % 7 the day count to Monday: Wednesday 3 gives 5,
    // Sunday 0 gives 1.
    val dow = from.dayOfWeek.value % 7 // Mon 1..Sat 6, Sun 0
    val toMonday = (8 - dow) % 7
    // A Monday yields 0, so it is replaced by 7 to stay strictly after from.
    val d = if (toMonday == 0) 7 else toMonday
    return from.plusDays(d.toLong())
  }

  /** 7 дней недели, начиная с start. */
  fun weekDates(start: LocalDate): List<LocalDate> =
    (0..6).map { start.plusDays(it.toLong()) }

  fun weekLabel(start: LocalDate = nextWeekStart()): String {
    val dates = weekDates(start)
    val fmt = DateTimeFormatter.ofPattern("MMMM", Locale("ru"))
    // Only the last day's month is printed, so a week spanning months reads like "28–3" plus the
    // later month.
    return "${dates.first().dayOfMonth}–${dates.last().dayOfMonth} ${fmt.format(dates.last())}"
  }
}
