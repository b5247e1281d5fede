package ru.renberio.masters.core.model

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Единый разбор/группировка дат заказа.
 *
 * Даты — "dd.MM.yyyy" (или ISO "YYYY-MM-DD"), время — "HH:MM[:SS]",
 * момент (urgent_until) — ISO-8601 c часовым поясом.
 */
object OrderDates {

    private val dotted: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val dayMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))
    private val shortDM: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")

    /** Разобрать дату: "dd.MM.yyyy" или ISO "YYYY-MM-DD". null → null. */
    fun parse(value: String?): LocalDate? {
        if (value.isNullOrEmpty()) return null
        // Tries "dd.MM.yyyy" first; if that fails, parses the first 10 chars as ISO, so an ISO
        // date-time like "YYYY-MM-DDTHH:MM" still yields its date. Unparseable input gives null.
        return runCatching { LocalDate.parse(value, dotted) }.getOrNull()
            ?: runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
    }

    /** День выезда/активности: executing_date, иначе date. */
    fun visitDay(o: Order): LocalDate? = parse(o.executingDate) ?: parse(o.date)

    /** День завершения (date_end). */
    fun closedDay(o: Order): LocalDate? = parse(o.endDate)

    /**
     * Uses the system default zone; a null day is never today or tomorrow.
     */
    fun isToday(d: LocalDate?) = d == LocalDate.now()
    fun isTomorrow(d: LocalDate?) = d == LocalDate.now().plusDays(1)

    /** Заголовок группы по дню: Сегодня / Завтра / «5 июня» / Ранее (прошедший). */
    fun groupTitle(d: LocalDate?): String {
        if (d == null) return "Ранее"
        val today = LocalDate.now()
        return when {
            d == today -> "Сегодня"
            d == today.plusDays(1) -> "Завтра"
            // Null and all past days fall under one "Ранее" group.
            d.isBefore(today) -> "Ранее"
            else -> d.format(dayMonth)
        }
    }

    /** Короткий лейбл дня в строке списка. */
    fun shortLabel(d: LocalDate?): String {
        if (d == null) return "ранее"
        val today = LocalDate.now()
        // Unlike groupTitle, yesterday gets its own label here; older past days show as dd.MM.
        return when (d) {
            today -> "сегодня"
            today.plusDays(1) -> "завтра"
            today.minusDays(1) -> "вчера"
            else -> d.format(shortDM)
        }
    }

    /** Время строкой "HH:MM" (приоритет executing_time → time), "—" если нет. */
    fun time(o: Order): String =
        (o.executingTime ?: o.time)?.takeIf { it.isNotEmpty() }?.take(5) ?: "—"

    /** Момент срочного дедлайна — только для срочного заказа, иначе null. */
    fun urgentDeadline(o: Order): OffsetDateTime? {
        // isUrgent is nullable; only an explicit true counts as urgent.
        if (o.isUrgent != true) return null
        val raw = o.urgentUntil ?: return null
        return runCatching { OffsetDateTime.parse(raw) }.getOrNull()
    }

    /** Часы:минуты в системном поясе из момента. */
    fun hhmm(t: OffsetDateTime): String {
        // Converts to the device zone, so the deadline shows local wall time rather than the
        // offset sent in urgent_until.
        val z = t.atZoneSameInstant(ZoneId.systemDefault())
        return "%02d:%02d".format(z.hour, z.minute)
    }

    /** Время в виде HH:MM. */
    fun hhmm(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)

}
