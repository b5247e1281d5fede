/*
 * Checks the Analytics tab in two ways. A UI test opens the tab and recomputes turnover, income
 * and order count from the stub's own orders for the week and the month, then adds an order on the
 * stub and pulls to refresh. A pure test builds AnalyticsModel from hand-made orders a fixed
 * number of days before a chosen today and traces each span's edges, the comparison with the
 * period before, and the bars. kpi ties a figure to its card by matching a value node that has a
 * sibling with the title.
 */
package ru.renberio.masters.features.analytics

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.stub.Dates
import ru.renberio.masters.stub.objs
import java.time.LocalDate

/** The Analytics tab: totals of the stub's orders for a span, and the spans' edges. */
class AnalyticsTest : AppTest() {
    /**
     * The value alone could appear on several cards, so it only counts when a sibling node carries
     * the card's title.
     */
    private fun kpi(title: String, value: String) =
        compose.onAllNodes(hasText(value) and hasAnySibling(hasText(title))).fetchSemanticsNodes().isNotEmpty()

    @Test fun totalsMatchTheStubOrdersForWeekAndMonth() {
        signIn("master@example.com", "master123")
        launch()
        PendingNavigation.requestNavigation(Tab.Analytics)
        waitFor { compose.onAllNodes(hasText("Оборот")).fetchSemanticsNodes().isNotEmpty() }
        val today = Dates.today()
        val mine = backend.api.myOrders(backend.user("MASTER:7")!!)
        for ((span, days) in listOf("Неделя" to 7L, "Месяц" to 30L)) {
            compose.onNodeWithText(span).performClick()
            // An order counts for an N-day span when its end day is after today minus N and not
            // after today, so the week covers today and the six days before it. An end_date that
            // does not parse gives null and is left out.
            val closed = mine.filter { Dates.parseDay(it["end_date"] as String?)?.let { d -> d > today.minusDays(days) && d <= today } == true }
            val ready = closed.filter { it["status"] == "Готов" }
            // Master refusals and "Не принял" add to the order count but not to the turnover.
            val refusals = closed.count { it["status"] == "Отмена мастером" || it["status"] == "Не принял" }
            val turnover = ready.sumOf { (it["clean_receipt"] as String).toDouble() }
            waitFor { kpi("Оборот", MasterMoney.format(turnover, "BYN")) }
            // Income is 30 percent of the turnover, the same 30 as the stub master's
            // currentPercent.
            assertTrue(kpi("Мой доход", MasterMoney.format(turnover * 30 / 100, "BYN")))
            assertTrue(kpi("Заказов", "${ready.size + refusals}"))
        }
        // An order closed today on the stub shows after a pull to refresh.
        val before = mine.filter { it["status"] == "Готов" && Dates.parseDay(it["end_date"] as String?)!! > today.minusDays(30) }
            .sumOf { (it["clean_receipt"] as String).toDouble() }
        // backend.lock guards the stub's database, which the stub's serving threads read at the
        // same time.
        synchronized(backend.lock) {
            // The copy of one of the master's ready orders keeps its master and status; only its
            // id, receipt and end day change.
            backend.db.objs("orders") += LinkedHashMap(mine.first { it["status"] == "Готов" }).apply {
                put("id", 999); put("clean_receipt", "1000"); put("end_date", Dates.dotted(today))
            }
        }
        // A swipe down on the scrollable container that holds the Оборот card is the pull to
        // refresh.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Оборот"))).performTouchInput { swipeDown() }
        waitFor { kpi("Оборот", MasterMoney.format(before + 1000, "BYN")) }
    }

    @Test fun spansCountClosedDaysWithinTheirEdgesAndCompareWithThePeriodBefore() {
        val today = LocalDate.of(2026, 6, 10)
        fun closed(id: Int, daysAgo: Long, status: OrderStatus = OrderStatus.Ready) =
            Order(id, status = status, cleanReceipt = "100", endDate = today.minusDays(daysAgo).toString())
        // The Ready orders closed 0, 6, 7, 13, 14, 29 and 30 days ago each have a receipt of 100.
        // The refusals were closed 1 and 2 days ago, and order 10 is still in progress.
        val orders = listOf(closed(1, 0), closed(2, 6), closed(3, 7), closed(4, 13), closed(5, 14), closed(6, 29), closed(7, 30),
            closed(8, 1, OrderStatus.MasterRefusal), closed(9, 2, OrderStatus.DidNotAccept), closed(10, 3, OrderStatus.InProgress))
        fun model(span: Span, start: LocalDate = today, end: LocalDate = today) = AnalyticsModel(orders, 50.0, span, start, end, today)

        val week = model(Span.Week)
        // For the week, the Ready orders at days 0 and 6 give a turnover of 200 and income of 100
        // at 50 percent, and the refusals at days 1 and 2 give the last 2.
        assertEquals(AnalyticsModel.Stats(200.0, 100.0, 2, 2), week.now)         // days 0..6
        assertEquals(AnalyticsModel.Stats(200.0, 100.0, 2, 0), week.before)      // days 7..13
        // The turnovers before and now are equal, 200 each, so the change is 0.
        assertEquals(0, week.delta(week.now.turnover, week.before.turnover))
        // Each bar holds one day's income: 50 for the order six days ago, 50 for today's, and 0 on
        // the days between.
        assertEquals(listOf(50.0, 0.0, 0.0, 0.0, 0.0, 0.0, 50.0), week.bars().map { it.value })   // six days ago .. today
        // The month counts the Ready orders at days 0, 6, 7, 13, 14 and 29, which is 6. The order
        // at day 30 falls outside.
        assertEquals(6, model(Span.Month).now.count)                              // days 0..29
        // The All span has no earlier period, so delta gives null.
        assertEquals(null, model(Span.All).delta(1.0, 1.0))
        assertEquals(7, model(Span.All).now.count)
        // A custom period counts both ends, whichever way round they were picked.
        val custom = model(Span.Custom, today.minusDays(7), today.minusDays(13))
        assertEquals(7, custom.customDays)
        assertEquals(2, custom.now.count)
        // A long custom period is cut into weekly bars that all start inside it: 85 days give 11 bars of 8 days.
        assertEquals(11, model(Span.Custom, today.minusDays(84), today).bars().size)
    }
}
