package ru.renberio.masters.core

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renberio.masters.AppTheme
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiError
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.model.AvgCheck
import ru.renberio.masters.core.model.CommissionBlock
import ru.renberio.masters.core.model.FlexNumber
import ru.renberio.masters.core.model.Formatting
import ru.renberio.masters.core.model.MStatus
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.OrderTab
import ru.renberio.masters.core.model.PercentGridsInfo
import ru.renberio.masters.core.model.WalletBalance
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.BalanceGate
import ru.renberio.masters.core.state.Tab
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows

/** The core's jobs that need no backend: the stored session, the theme, the origin, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun jwt(payload: String): String {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return "${b64("{\"alg\":\"HS256\"}")}.${b64(payload)}.sig"
    }

    @Test fun bootstrapTurnsStoredTokenIntoClaimsAndLogoutClearsIt() {
        TokenStore.init(ctx)
        TokenStore.save(jwt("{\"user_id\":7,\"role\":\"MANAGER\"}"), "r1")
        Session.bootstrap()
        val state = Session.state.value as Session.State.LoggedIn
        assertEquals(7, state.claims.userId)
        assertTrue(Session.isStaff())

        Session.logout()
        assertNull(TokenStore.access)
        assertNull(TokenStore.refresh)
        assertEquals(Session.State.LoggedOut, Session.state.value)
        Session.bootstrap()
        assertEquals(Session.State.LoggedOut, Session.state.value)

        TokenStore.save("not-a-jwt", "r1")
        Session.bootstrap()
        assertEquals(Session.State.LoggedOut, Session.state.value)
    }

    @Test fun themeSurvivesReload() {
        AppTheme.set(ctx, "dark")
        AppTheme.load(ctx)
        assertEquals("dark", AppTheme.mode)
    }

    @Test fun rememberedOriginIsKeptOnlyWhenListed() {
        val prefs = ctx.getSharedPreferences("api_config", Context.MODE_PRIVATE)
        prefs.edit().putString("backend_origin", "https://elsewhere.invalid").commit()
        ApiConfig.init(ctx)
        assertEquals(ApiConfig.origins[0], ApiConfig.backendOrigin)
        prefs.edit().putString("backend_origin", ApiConfig.origins[1]).commit()
        ApiConfig.init(ctx)
        assertEquals(ApiConfig.origins[1], ApiConfig.backendOrigin)
    }

    @Test fun orderDatesParseBothFormatsAndGroupByDay() {
        assertEquals(LocalDate.of(2026, 6, 5), OrderDates.parse("05.06.2026"))
        assertEquals(LocalDate.of(2026, 6, 5), OrderDates.parse("2026-06-05T10:00"))
        assertNull(OrderDates.parse("soon"))
        val today = LocalDate.now()
        assertEquals("Сегодня", OrderDates.groupTitle(today))
        assertEquals("Завтра", OrderDates.groupTitle(today.plusDays(1)))
        assertEquals("Ранее", OrderDates.groupTitle(today.minusDays(3)))
        assertEquals("вчера", OrderDates.shortLabel(today.minusDays(1)))
        val o = Order(id = 1, executingTime = "09:30:00", time = "12:00", isUrgent = false, urgentUntil = "2026-06-05T10:00:00+03:00")
        assertEquals("09:30", OrderDates.time(o))
        assertNull(OrderDates.urgentDeadline(o))
    }

    @Test fun incomePrefersProfitThenPercent() {
        val json = Json { ignoreUnknownKeys = true }
        val withProfit = json.decodeFromString(Order.serializer(), """{"id":1,"clean_receipt":"5000","profit":6000}""")
        assertEquals(0.0, MasterMoney.income(withProfit, 30.0), 0.0)
        val plain = Order(id = 2, cleanReceipt = "5000")
        assertEquals(1500.0, MasterMoney.income(plain, 30.0), 0.0)
        assertEquals(5000.0, MasterMoney.income(plain, 0.0), 0.0)
        assertEquals("₸", MasterMoney.symbol(null))
    }

    @Test fun balanceGateLocksTabsByBalanceAndCommission() {
        val json = Json { ignoreUnknownKeys = true }
        BalanceGate.apply(MasterProfile(id = 1, isBlockedByBalance = true))
        assertTrue(BalanceGate.locked(Tab.Home))
        assertFalse(BalanceGate.locked(Tab.Profile))
        BalanceGate.apply(json.decodeFromString(MasterProfile.serializer(), """{"id":1,"commission_block":{"due":"1"}}"""))
        assertTrue(BalanceGate.locked(Tab.Profile))
        assertFalse(BalanceGate.locked(Tab.Orders))
        BalanceGate.apply(MasterProfile(id = 1))
        assertFalse(BalanceGate.locked(Tab.Home))
    }

    @Test fun orderStatusesDecodeByTitleSortIntoOneTabAndPickTheCurrentOrder() {
        val o = Api.json.decodeFromString(Order.serializer(), """{"id":1,"status":"Сложная диагностика"}""")
        assertEquals(OrderStatus.ComplexDiagnostics, o.status)
        // An unknown status falls back to the default instead of failing the whole list.
        assertEquals(OrderStatus.New, Api.json.decodeFromString(Order.serializer(), """{"id":1,"status":"Архив"}""").status)
        assertEquals(OrderStatus.MasterRefusal, OrderStatus.from("Отмена мастером"))
        assertNull(OrderStatus.from("MasterRefusal"))
        OrderStatus.entries.forEach { s -> assertEquals(s.name, 1, OrderTab.entries.count { s in it.statuses }) }
        assertTrue(MStatus.isUrgent(OrderStatus.NotDistributed) && !MStatus.isUrgent(OrderStatus.Accepted))
        assertEquals("A-7", Order(id = 2, order = 9, numberLabel = "A-7").displayNumber)
        assertEquals("9", Order(id = 2, order = 9, numberLabel = "").displayNumber)

        val today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        MasterContext.update(Order(id = 10, status = OrderStatus.New, executingDate = today))
        MasterContext.update(Order(id = 11, status = OrderStatus.Accepted, executingDate = "01.01.2020"))
        assertEquals(10, MasterContext.currentOrder?.id)
        MasterContext.update(Order(id = 12, status = OrderStatus.Accepted, date = today))
        assertEquals(12, MasterContext.currentOrder?.id)
        MasterContext.update(Order(id = 11, status = OrderStatus.InProgress))
        assertEquals(11, MasterContext.currentOrder?.id)
        assertEquals(listOf(10, 11, 12), MasterContext.orders.map { it.id })
    }

    @Test fun averageCheckStepAndCommissionBlockDecoding() {
        val steps = listOf(AvgCheck.Step(0, 5000, 30), AvgCheck.Step(5000, null, 35))
        assertEquals(0, AvgCheck(average = 4999, steps = steps).currentStep)
        assertEquals(1, AvgCheck(average = 5000, steps = steps).currentStep)
        assertNull(AvgCheck(average = 5000, steps = steps, fewOrders = true).currentStep)
        assertNull(AvgCheck(average = -1, steps = steps).currentStep)

        val block = Api.json.decodeFromString(CommissionBlock.serializer(), """{"due":"12.06.2026","fee_percent":10}""")
        assertEquals("", block.balance)
        assertEquals(10, block.feePercent)
        assertThrows(Exception::class.java) {
            Api.json.decodeFromString(CommissionBlock.serializer(), """{"receipt":{"id":1,"status":"NEW"}}""")
        }
    }

    @Test fun flexNumbersWalletsAndPercentGridsReadNumbersOrText() {
        fun flex(v: String) = Api.json.decodeFromString(FlexNumber.serializer(), v).value
        assertEquals(12.5, flex("\"12.5\""))
        assertEquals(7.0, flex("7"))
        assertNull(flex("null"))
        assertNull(flex("\"\""))
        assertNull(flex("\"abc\""))
        assertEquals("\"\"", Api.json.encodeToString(FlexNumber.serializer(), FlexNumber(null)))

        val wallets = Api.json.decodeFromString(ListSerializer(WalletBalance.serializer()),
            """[{"currency":"BYN","balance":"-15.50"},{"currency":"USD","balance":20},{"balance":null}]""")
        assertEquals(listOf(-15.5, 20.0, 0.0), wallets.map { it.balance })
        assertEquals(listOf(true, false, false), wallets.map { it.country.endsWith("Беларусь") })
        assertEquals("Баланс", wallets[1].country)

        val grids = Api.json.decodeFromString(PercentGridsInfo.serializer(),
            """{"grids":[{"key":"pc","percent":"32.5","average":4999.4},{"key":"tv","percent":""}]}""")
        assertEquals("single", grids.mode)
        assertEquals(listOf(33, null), grids.grids.map { it.percent })
        assertEquals(listOf(4999, null), grids.grids.map { it.average })
    }

    @Test fun moneyFormattingAndShowableErrors() {
        assertEquals("1 234 567", Formatting.money("1234567.40").replace('\u00A0', ' ').replace('\u202F', ' '))
        assertEquals("—", Formatting.money("n/a"))
        assertEquals(listOf("₽", "Br", "USD"), listOf("RUB", "BYN", "USD").map { MasterMoney.symbol(it) })
        assertEquals("5 ₸", MasterMoney.format(5.0, null))

        assertEquals("Фото слишком большие — уменьшите количество фото",
            userFacingMessage(ApiError(413, """{"detail":"too big"}"""), "x"))
        assertEquals("Введите номер", userFacingMessage(ApiError(400, """{"phone":["Введите номер"]}"""), "x"))
        assertEquals("x", userFacingMessage(ApiError(500, """{"detail":"boom"}"""), "x"))
        assertEquals("x", userFacingMessage(ApiError(404, "<html>"), "x"))
        assertEquals("x", java.io.IOException("offline").userFacingMessage("x"))
    }

    @Test fun pushTapsQueueTheirTab() {
        fun tap(vararg data: Pair<String, String>) = PendingNavigation.handlePushTap(mapOf(*data))
        tap("type" to "story", "story_id" to "5")
        tap("type" to "dispatch_offer")
        tap("type" to "something_new")
        val tabs = runBlocking { List(3) { PendingNavigation.requests.first() } }
        assertEquals(listOf(Tab.Game, Tab.Home, Tab.Chat), tabs)
        assertEquals(5, PendingNavigation.pendingStoryId)
    }
}
