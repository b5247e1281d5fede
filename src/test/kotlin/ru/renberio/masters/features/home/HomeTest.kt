package ru.renberio.masters.features.home

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.renberio.masters.AppTest
import ru.renberio.masters.AppTheme
import ru.renberio.masters.MainActivity
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.features.game.JackpotData
import ru.renberio.masters.stub.Dates
import ru.renberio.masters.stub.list
import java.time.LocalDate
import java.time.LocalTime

/** The Home tab against the stub: what it shows, the bell, the theme button, where its cards and buttons lead. */
class HomeTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun home(): ActivityController<MainActivity> {
        synchronized(backend.lock) { backend.db.list("offers").clear() }   // no dispatch offer over the tab
        signIn("master@example.com", "master123")
        return launch().also { waitFor { shows("ЕЩЁ СЕГОДНЯ") && shows("Мастер-Коины: 1") } }
    }

    /** The header's round buttons, left to right: avatar, bell, theme. */
    private fun headerButton(i: Int) {
        val all = compose.onAllNodes(hasClickAction())
        val nodes = all.fetchSemanticsNodes()
        val header = nodes.indices.filter { nodes[it].boundsInRoot.top < 250f && nodes[it].boundsInRoot.width in 1f..200f }
            .sortedBy { nodes[it].boundsInRoot.left }
        all[header[i]].performClick()
    }

    @Test fun tabShowsStubOrdersWeekStatsKeysAndCoins() {
        home()
        assertTrue(shows("Следующий №A-5101"))               // today's accepted order is the current one
        assertTrue(shows("ЕЩЁ СЕГОДНЯ · 1"))                 // the urgent new one is the rest
        val monday = Dates.monday()
        val week = backend.api.myOrders(backend.user("MASTER:7")!!).filter {
            it["status"] == "Готов" && Dates.parseDay(it["end_date"] as String?)?.let { d -> d >= monday } == true
        }
        val income = week.sumOf { (it["clean_receipt"] as String).toDouble() * 30 / 100 }
        waitFor { shows(MasterMoney.format(income, "BYN") + " за неделю") }
        assertTrue(shows("Заказов: ${week.size}"))
        assertTrue(shows("Мастер-Коины: " + JackpotData.grouped(12400)))
        assertTrue(shows("К вашему заказу · в наличии 2"))  // two of the three products have keys
    }

    @Test fun bellListsOwnNotificationsAcrossPages() {
        backend.pageSize = 2
        try {
            home()
            compose.onNodeWithText("Уведомления").performClick()   // the bell, by its word
            waitFor { shows("График на эту неделю согласован") }
            assertTrue(shows("Новый заказ №5102") && shows("Чек на 50 BYN одобрен"))
            assertFalse(shows("Оплатите комиссию"))          // another master's
            compose.onNodeWithText("Готово").performClick()
            waitFor { !shows("График на эту неделю согласован") }
        } finally { backend.pageSize = 20 }
    }

    @Test fun themeButtonSwitchesModeBothWays() {
        home()
        headerButton(2)
        waitFor { AppTheme.mode == "dark" }
        headerButton(2)
        waitFor { AppTheme.mode == "light" }
        assertEquals("light", app.getSharedPreferences("masters_settings", 0).getString("masterAppTheme", null))
    }

    @Test fun cardsBannersAndOrderButtonsLeadWhereTheySay() {
        val activity = home().get()
        fun click(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The back tab changes before the frame that puts Home on top: the settle lets that frame draw.
        fun backHome() { PendingNavigation.requestNavigation(Tab.Home); waitFor { MasterContext.backTab == Tab.Home }; settle(500) }
        // Inside Home: the key shop and the order detail, each left with Back.
        click("Ключи Windows, Office")
        waitFor { shows("Баланс:") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { !shows("Баланс:") }
        click("Открыть")
        waitFor { shows("Код домофона 12В") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { !shows("Код домофона 12В") }
        // The order card's call and route buttons hand over to the dialler and the map.
        click("Позвонить")
        assertEquals("tel:+375291112233", shadowOf(app).nextStartedActivity.data.toString())
        click("Маршрут")
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().contains("rtext=~53.9045,27.5615"))
        // To the other tabs.
        click("за неделю"); waitFor { MasterContext.backTab == Tab.Analytics }; backHome()
        click("Джекпот мастера"); waitFor { MasterContext.backTab == Tab.Game }; backHome()
        headerButton(0); waitFor { MasterContext.backTab == Tab.Profile }; backHome()
        click("ИИ-помощник"); waitFor { shows("Ассистент") }; backHome()
        compose.onNodeWithText("Оператор Сергей").performSemanticsAction(SemanticsActions.OnClick); waitFor { shows("Анна Смирнова") }
    }

    @Test fun currentOrderRestAndEarningsFollowTheirRules() {
        val day = { n: Long -> LocalDate.now().plusDays(n).toString() }
        val orders = listOf(
            Order(1, status = OrderStatus.Accepted, executingDate = day(0), executingTime = "15:00"),
            Order(2, status = OrderStatus.New, executingDate = day(0), executingTime = "18:00"),
            Order(3, status = OrderStatus.New, executingDate = day(0)),
            Order(4, status = OrderStatus.New, executingDate = day(1), executingTime = "08:00"),
            Order(5, status = OrderStatus.Ready, endDate = day(0), cleanReceipt = "200"),
            Order(6, status = OrderStatus.Ready, endDate = day(-1), cleanReceipt = "500"),
        )
        val data = HomeData(null, orders, true, now = LocalTime.of(4, 59))
        assertEquals(1, data.current!!.id)                                // today's accepted before the urgent ones
        assertEquals(listOf(3, 2), data.rest.map { it.id })               // by time, the one without a time first
        assertEquals(200.0, data.earned, 0.0)                              // only what closed today
        assertEquals("Доброй ночи", data.greeting)
        val inWork = HomeData(null, orders + Order(7, status = OrderStatus.InProgress, executingDate = day(-3)), true, now = LocalTime.of(5, 0))
        assertEquals(7, inWork.current!!.id)                              // in progress, whatever its day
        assertEquals(listOf(3, 1, 2), inWork.rest.map { it.id })
        assertEquals("Доброе утро", inWork.greeting)
    }
}
