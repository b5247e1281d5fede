/*
 * Exercises the next-week schedule against the stub backend: opening it from the Home banner,
 * picking days off as chips, submitting, and reading an approved week back. It also covers the
 * badge flag ScheduleBadgeState.needsSchedule. Every helper keys on user MASTER:7 and the week
 * starting at ScheduleDates.nextWeekStart(), so dropNextWeek runs before sign-in to make the
 * banner appear. The second test calls ScheduleFeature and ScheduleViewModel directly under
 * runBlocking rather than through the UI. It first does TokenStore.init and a logout to see how a
 * failed load leaves the flag and the error text.
 */
package ru.renberio.masters.features.schedule

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.ScheduleBadgeState
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.stub.objs

/** «Мой график»: opened from the Home banner on the Profile tab, loads next week and sends days off; the badge. */
class ScheduleTest : AppTest() {
    /**
     * Computed once per test instance; stubWeek and dropNextWeek compare stub rows' week_start
     * against this value.
     */
    private val next = ScheduleDates.nextWeekStart()
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun stubWeek() = synchronized(backend.lock) {
        backend.db.objs("schedules").firstOrNull { it["user"] == "MASTER:7" && it["week_start"] == next }
    }
    /**
     * Chips are found by content description, the short day label plus the day of month; for
     * example, a Saturday on the 14th gives "Сб 14". The !! fails the test on an unparsable date.
     */
    private fun chip(iso: String, label: String) =
        compose.onNodeWithContentDescription("$label ${ScheduleDates.date(iso)!!.dayOfMonth}")

    private fun dropNextWeek() =
        synchronized(backend.lock) { backend.db.objs("schedules").removeAll { it["user"] == "MASTER:7" && it["week_start"] == next } }

    @Test fun homeBannerOpensScheduleThatLoadsTheWeekAndSendsDaysOff() {
        dropNextWeek()
        signIn("master@example.com", "master123")
        val activity = launch().get()
        // The badge checker: the stub holds no request for next week yet.
        waitFor { shows("Выберите выходные") }
        // The banner is scrolled into view and then clicked through its semantics action rather
        // than a touch gesture.
        compose.onNodeWithText("Выберите выходные").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // backTab == Profile confirms the schedule screen opens on the Profile tab even though the
        // entry is the Home banner.
        waitFor { MasterContext.backTab == Tab.Profile && shows("Отправить на согласование") }
        // Indices 5 and 6 are treated as Saturday and Sunday, matching the labels passed to chip,
        // so weekDates must list the week's ISO dates in order.
        val days = ScheduleDates.weekDates(next)
        chip(days[5], "Сб").performClick()
        chip(days[6], "Вс").performClick()
        waitFor { shows("Выходных: 2") }
        compose.onNodeWithText("Отправить на согласование").performClick()
        waitFor { shows("На согласовании") && shows("Отправить заново") }
        // The stub row must hold exactly those two dates in that order, and the badge flag is
        // cleared once a request exists.
        assertEquals(listOf(days[5], days[6]), stubWeek()!!["days_off"])
        assertFalse(ScheduleBadgeState.needsSchedule)

        // The manager approves; the screen opened again reads it back.
        synchronized(backend.lock) { stubWeek()!!["status"] = "APPROVED" }
        // Back closes the schedule screen; the wait confirms Отправить заново is gone before
        // navigating on.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { !shows("Отправить заново") }
        PendingNavigation.requestNavigation(Tab.Home)
        // With the week now APPROVED, the Home banner must no longer show.
        waitFor { MasterContext.backTab == Tab.Home && !shows("Выберите выходные") }
        PendingNavigation.requestNavigation(Tab.Profile)
        // Second entry point, the Profile tab's item, to confirm the screen reloads the status and
        // the days off from the stub.
        compose.onNodeWithText("График работы").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shows("Одобрено") && shows("Выходных: 2") }
    }

    @Test fun badgeFollowsTheStubAndFailuresKeepWhatWasShown() {
        // No activity is launched in this test, so TokenStore is given the application context
        // here before Session.logout.
        TokenStore.init(ApplicationProvider.getApplicationContext())
        Session.logout()
        dropNextWeek()
        ScheduleFeature.install()
        val vm = ScheduleViewModel()
        // Signed out: the check fails and keeps the flag, the screen says it could not load.
        ScheduleBadgeState.needsSchedule = true
        // Both calls run while signed out; the flag set just above must stay true, and the view
        // model must carry the load error message.
        runBlocking { ScheduleFeature.refreshBadge(); vm.load() }
        assertTrue(ScheduleBadgeState.needsSchedule)
        assertEquals("Не удалось загрузить график", vm.errorMessage)

        signIn("master@example.com", "master123")
        runBlocking { ScheduleFeature.refreshBadge() }
        // Signed in but with no request for next week, the refresh keeps the flag set.
        assertTrue(ScheduleBadgeState.needsSchedule)
        // Toggling the first day and submitting creates a PENDING request, after which
        // refreshBadge clears the flag.
        runBlocking { vm.toggle(vm.weekDates[0]); vm.submit(); ScheduleFeature.refreshBadge() }
        assertEquals("PENDING", vm.status)
        assertFalse(ScheduleBadgeState.needsSchedule)
    }
}
