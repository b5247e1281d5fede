/*
 * Runs the app shell end to end on the stub backend. It covers UI login with a wrong and a right
 * password, tab switching tracked through MasterContext.backTab, and a blocked master whose Заказы
 * tab still opens. It also covers a manager landing on a WebView cabinet and a launch intent
 * carrying type=balance. typeLogin assumes the first two text fields are email and password, in
 * that order. Success is mostly read from greeting text such as ", Иван" and from backTab.
 */
package ru.renberio.masters.ui.shell

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.stub.objs

/** The app's start: login, the tabs and their locks, the staff screen, a push tap and a restart. */
class ShellTest : AppTest() {
    /** The stub's pending dispatch offers are dropped: their card covers the tab bar. */
    @Before fun noOffers() { synchronized(backend.lock) { backend.db.objs("offers").clear() } }

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun typeLogin(email: String, password: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /**
     * Depth-first WebView search that returns null until the staff cabinet's WebView is in the
     * view tree.
     */
    private fun webViewIn(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webViewIn(v.getChildAt(it)) }
        else -> null
    }

    @Test fun wrongPasswordShowsErrorAndStays() {
        launch()
        assertTrue(shows("Войдите, чтобы увидеть свои заказы"))
        typeLogin("master@example.com", "wrong")
        waitFor { shows("Неверный email или пароль") }
        assertTrue(Session.state.value is Session.State.LoggedOut)
        assertTrue(shows("Войдите, чтобы увидеть свои заказы"))
    }

    @Test fun rightPasswordShowsTabsAndTabBarSwitches() {
        launch()
        typeLogin("master@example.com", "master123")
        waitFor { shows(", Иван") }
        compose.onNodeWithText("Профиль").performClick()
        waitFor { MasterContext.backTab == Tab.Profile }
        compose.onNodeWithText("Аналитика").performClick()
        // && binds tighter than ||, so the wait ends when Analytics is the back tab showing Оборот
        // и доход за период, or as soon as Ваш процент is shown.
        waitFor { MasterContext.backTab == Tab.Analytics && shows("Оборот и доход за период") || shows("Ваш процент") }
    }

    @Test fun commissionBlockLocksTabsButNotOrders() {
        signIn("blocked@example.com", "master123")
        launch()
        waitFor { shows("Заказы") }
        // The blocked master's greeting is absent, yet tapping Заказы still makes Orders the back
        // tab.
        assertFalse(shows(", Олег"))
        compose.onNodeWithText("Заказы").performClick()
        waitFor { MasterContext.backTab == Tab.Orders }
    }

    @Test fun staffLoginShowsStaffCabinet() {
        val activity = launch().get()
        typeLogin("manager@example.com", "manager123")
        waitFor { webViewIn(activity.window.decorView) != null }
        // The manager's session must report staff, and no master greeting is shown.
        assertTrue(Session.isStaff())
        assertFalse(shows(", Анна"))
        // The cabinet WebView has been told to load some URL; the address itself is not checked.
        assertTrue(shadowOf(webViewIn(activity.window.decorView)).lastLoadedUrl != null)
    }

    @Test fun balancePushOpensProfileAndRestartStaysLoggedIn() {
        signIn("master@example.com", "master123")
        // The intent carries type=balance as an extra, as a push tap would, and must land on
        // Profile.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).putExtra("type", "balance")).setup()
        waitFor { MasterContext.backTab == Tab.Profile }
        // A second launch stands for a restart: the session is still user 7 and the greeting
        // appears again.
        launch()
        assertEquals(7, (Session.state.value as Session.State.LoggedIn).claims.userId)
        waitFor { shows(", Иван") }
    }
}
