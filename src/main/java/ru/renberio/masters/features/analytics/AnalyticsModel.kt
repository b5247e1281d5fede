/*
 * Computes dashboard analytics from a list of orders. Orders are picked by their closed day inside
 * a half-open date window, then folded into totals, or summed per day, week or month for the chart
 * bars. Each period is anchored on today, or on the later custom date for Custom, and shift=1
 * gives the period just before it for the percent delta. Every getter recomputes from the full
 * order list on each access.
 */
package ru.renberio.masters.features.analytics

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus

/** Расчёты аналитики. Чистые формулы по всем заказам. */
class AnalyticsModel(
    val orders: List<Order>,
    val percent: Double?,
    val span: Span,
    customStart: LocalDate,
    customEnd: LocalDate,
    val today: LocalDate = LocalDate.now(),
) {
    // Пользовательский период включает оба конца: полуинтервал [cStart; cEnd + 1)
    private val cStart = minOf(customStart, customEnd)
    private val cEnd = maxOf(customStart, customEnd)
    /**
     * Counts both ends, so a custom period from the 1st to the 10th gives between=9 and
     * customDays=10.
     */
    val customDays = ChronoUnit.DAYS.between(cStart, cEnd).toInt() + 1

    data class Stats(
        val turnover: Double = 0.0,
        val income: Double = 0.0,
        val count: Int = 0,
        val refusals: Int = 0,
    )

    /**
     * Returns [start, end) or null, where null means no date bound. For Week with today on the
     * 10th, end is the 11th and start is the 4th, seven days including today. With shift=1 the
     * window is the 7 days ending on the 4th.
     */
    fun range(span: Span, shift: Int = 0): Pair<LocalDate, LocalDate>? {
        val anchor = if (span == Span.Custom) cEnd else today
        val days = when (span) {
            Span.Week -> 7
            Span.Month -> 30
            Span.Custom -> customDays
            Span.All -> return null
        }
        val end = anchor.plusDays((1 - shift * days).toLong())
        return end.minusDays(days.toLong()) to end
    }

    /**
     * Drops orders with no closed day even when r is null.
     */
    fun closed(r: Pair<LocalDate, LocalDate>?): List<Order> =
        orders.filter { o ->
            val d = OrderDates.closedDay(o) ?: return@filter false
            r == null || (d >= r.first && d < r.second)
        }

    fun stats(list: List<Order>): Stats =
        list.fold(Stats()) { s, o ->
            when (o.status) {
                // Only Ready orders add turnover, income and count, and the two refusal statuses
                // only add refusals. Any other status leaves the totals unchanged.
                OrderStatus.Ready -> s.copy(turnover = s.turnover + MasterMoney.clean(o), income = s.income + MasterMoney.income(o, percent), count = s.count + 1)
                OrderStatus.MasterRefusal, OrderStatus.DidNotAccept -> s.copy(refusals = s.refusals + 1)
                else -> s
            }
        }

    /**
     * Gives no delta for All or a previous value of zero or less. For example, now=150 and
     * before=100 give 50.
     */
    fun delta(now: Double, before: Double): Int? =
        if (span == Span.All || before <= 0.0) null
        else (((now - before) / before) * 100.0).roundToInt()

    val now: Stats get() = stats(closed(range(span)))
    val before: Stats get() = stats(closed(range(span, 1)))
    val ready: List<Order> get() = closed(range(span)).filter { it.status == OrderStatus.Ready }
    val refused: List<Order> get() = closed(range(span)).filter { it.status == OrderStatus.MasterRefusal || it.status == OrderStatus.DidNotAccept }
    /**
     * Ready orders come before refused ones here, then both are sorted by closed day, newest
     * first. Orders with no closed day sort last through LocalDate.MIN.
     */
    val recent: List<Order> get() = (ready + refused).sortedByDescending { OrderDates.closedDay(it) ?: LocalDate.MIN }.take(10)

    fun chartTitle(currency: String?): String {
        val sym = MasterMoney.symbol(currency)
        return when (span) {
            Span.Week -> "Доход по дням, тыс. $sym"
            Span.Month -> "Доход по неделям, тыс. $sym"
            Span.Custom ->
                if (customDays <= 14) "Доход по дням, тыс. $sym" else "Доход по неделям, тыс. $sym"
            Span.All -> "Доход по месяцам, тыс. $sym"
        }
    }

    /**
     * Sums only Ready orders closed in [from, to).
     */
    private fun income(from: LocalDate, to: LocalDate): Double =
        orders.filter { o ->
            if (o.status != OrderStatus.Ready) return@filter false
            val d = OrderDates.closedDay(o) ?: return@filter false
            d >= from && d < to
        }.sumOf { MasterMoney.income(it, percent) }

    private val names = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
    /**
     * DayOfWeek value 1 is Monday, so the index is value minus 1.
     */
    private fun wd(d: LocalDate) = names[d.dayOfWeek.value - 1]
    private val ddMM = DateTimeFormatter.ofPattern("dd.MM")

    fun bars(): List<IncomeBar> = when (span) {
        Span.Week -> (6 downTo 0).map { i ->
            val d = today.minusDays(i.toLong())
            IncomeBar("$i", wd(d), income(d, d.plusDays(1)), i == 0)
        }
        // Five 7-day bars, oldest first, and the last one ends tomorrow so today is included.
        Span.Month -> (4 downTo 0).map { i ->
            val end = today.plusDays((1 - i * 7).toLong())
            val start = end.minusDays(7)
            IncomeBar("$i", start.format(ddMM), income(start, end), i == 0)
        }
        Span.Custom -> {
            // range never returns null for Custom, so !! cannot fail here.
            val (s, e) = range(Span.Custom)!!
            if (customDays <= 14) (0 until customDays).map { i ->
                val d = s.plusDays(i.toLong())
                IncomeBar("c$i", if (customDays <= 7) wd(d) else d.dayOfMonth.toString(), income(d, d.plusDays(1)), i == customDays - 1)
            } else {
                // For customDays=100, cap=12, step=9 and bins=12. The last bin starts at s+99 and
                // is cut to end at e.
                val cap = minOf(12, (customDays + 6) / 7)
                // шаг с округлением вверх, а верхняя граница не выходит за конец периода
                val step = (customDays + cap - 1) / cap
                val bins = (customDays + step - 1) / step
                (0 until bins).map { b ->
                    val bs = s.plusDays((b * step).toLong())
                    val be = bs.plusDays(step.toLong()).coerceAtMost(e)
                    IncomeBar("c$b", bs.format(ddMM), income(bs, be), b == bins - 1)
                }
            }
        }
        Span.All -> {
            // "LLL" is the standalone short month name in Russian, and the dots are stripped from
            // it. The bars cover six months, the current one last.
            val m = DateTimeFormatter.ofPattern("LLL", Locale("ru"))
            val startMonth = today.withDayOfMonth(1)
            (5 downTo 0).map { i ->
                val mstart = startMonth.minusMonths(i.toLong())
                IncomeBar("$i", mstart.format(m).replace(".", ""), income(mstart, mstart.plusMonths(1)), i == 0)
            }
        }
    }
}
