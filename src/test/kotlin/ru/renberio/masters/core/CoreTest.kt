package ru.renberio.masters.core

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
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
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.state.BalanceGate
import ru.renberio.masters.core.state.Tab
import java.time.LocalDate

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
}
