/*
 * Checks the Profile tab against the stub: what it shows, its sheets, reloads, the schedule link,
 * a test call, the update check and logout. Every test starts from openProfile() and then drives
 * the screen with tap() and type(), polling the stub through stub {} under the backend lock.
 * Several tests change the seeded master or the stub's media and then put the old value back,
 * since later tests read the same stub. The logout test also swaps a stub route for a counting
 * wrapper to show polling stops.
 */
package ru.renberio.masters.features.profile

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.calls.CallEngine
import ru.renberio.masters.features.calls.CallPeer
import ru.renberio.masters.features.calls.CallStatus
import ru.renberio.masters.features.calls.CallUserType
import ru.renberio.masters.features.schedule.ScheduleRequest
import ru.renberio.masters.stub.Route
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs

/** The Profile tab against the stub: what it shows, its sheets, reloads, schedule, test call, update check and logout. */
class ProfileTest : ProfileSteps() {
    private fun balance(value: String) = stub { master.obj("profile")["balance"] = value }

    @Test fun profileShowsStubMasterBalanceReceiptsAndConferencesAndDeclinesOne() {
        balance("125.50")
        openProfile()
        // The balance "125.50" is shown rounded as 126 Br; each text is awaited in turn.
        listOf(
            "Компьютеры и ноутбуки · Эксперт · ★ 4.9", "126 Br", "Пополнение баланса", "Одобрено", "Нечитаемое фото",
            "Отклонено", "Оператор Сергей: Напоминаю", "Идёт: Планёрка мастеров", "Разбор сложных заказов",
        ).forEach { waitFor { shows(it) } }
        // With wait 0 the toast is polled right after the tap instead of after a settle.
        tap("Не смогу", 0)
        waitFor { MasterToast.text == "Администратор узнает, что вы не сможете" }
        waitFor { !shows("Разбор сложных заказов") }
        val invites = stub { backend.db.objs("conferences").first { it["id"] == 2 }.obj("invites") }
        assertEquals("declined", invites["MASTER:7"])
        // The invite is set back to invited so the conference shows again for other tests.
        stub { invites["MASTER:7"] = "invited" }
    }

    @Test fun percentGridSheetShowsStepsAndWhatIsLeft() {
        openProfile()
        tap("Процентная сетка")
        // At 30% the next step, 35%, is 7 Br of average check away; the sheet also lists the
        // ranges 0 – 80 and from 150.
        listOf("Ваш процент: 30%", "Процент растёт вместе со средним чеком", "До 35% осталось 7 Br", "0 – 80", "от 150")
            .forEach { assertTrue(it, shows(it)) }
    }

    @Test fun topUpNeedsPhotoThenReceiptIsSentAndListed() {
        openProfile()
        val before = stub { backend.db.objs("receipts").size }
        tap("Пополнить счёт")
        type("40", fromEnd = 2)
        tap("Отправить")
        // Without a photo the send changes nothing in the stub.
        assertEquals(before, stub { backend.db.objs("receipts").size })
        tap("Выбрать фото")
        pickPhoto()
        assertTrue(shows("выбрано ✓"))
        tap("Отправить", 0)
        waitFor { MasterToast.text == "Чек отправлен на проверку" }
        val sent = stub { backend.db.objs("receipts").last() }
        assertEquals("NEW", sent["status"])
        assertEquals(40.0, sent["sum"].toString().toDouble(), 0.0)
        // The receipt field holds a media key that the stub has stored.
        assertTrue(stub { backend.media.containsKey(sent["receipt"]) })
        waitFor { shows("На рассмотрении") && !shows("ФОТО ЧЕКА") }
    }

    @Test fun avatarUploadAndDelete() {
        stub { master.remove("avatar_url") }
        openProfile()
        // The avatar is the first clickable child of the node that holds the master's name.
        val avatar = { node("Иван Петров").onParent().onChildren().filter(hasClickAction()).onFirst() }
        avatar().performSemanticsAction(SemanticsActions.OnClick)
        settle(500)
        assertFalse(shows("Удалить фото"))
        tap("Выбрать фото")
        pickPhoto()
        waitFor { stub { master["avatar_url"] } != null }
        assertTrue(stub { backend.media.containsKey(master["avatar_url"]) })
        // The app's shared profile picks up the new URL too.
        waitFor { MasterContext.profile?.avatarUrl == stub { master["avatar_url"] } }
        avatar().performSemanticsAction(SemanticsActions.OnClick)
        tap("Удалить фото")
        waitFor { stub { master["avatar_url"] } == null && MasterContext.profile?.avatarUrl == null }
    }

    @Test fun phoneIsAskedForThenSavedAfterAWrongNumberShowsTheServerError() {
        stub { master.remove("phone") }
        openProfile()
        waitFor { shows("УКАЖИТЕ ВАШ НОМЕР ТЕЛЕФОНА") && shows("Позже") }
        // Switches the dial code from +375 to +7 through the country picker.
        tap("🇧🇾 +375 ▾")
        tap("🇷🇺 +7")
        type("1234567")
        tap("Готово")
        // The stub refuses +7 1234567, and the phone stays unset.
        waitFor { shows("Введите корректный номер") }
        assertNull(stub { master["phone"] })
        tap("🇷🇺 +7 ▾")
        tap("🇧🇾 +375")
        type("33 765-43-21")
        tap("Готово")
        // +375 with "33 765-43-21" is saved as +375337654321, spaces and dashes dropped.
        waitFor { stub { master["phone"] } == "+375337654321" && shows("+375337654321") }
        assertFalse(shows("УКАЖИТЕ ВАШ НОМЕР ТЕЛЕФОНА"))
    }

    @Test fun failedLoadRetriesThenResumeAndPullRefresh() {
        val profile = master["profile"]
        try {
            // The profile is broken after sign-in and before launch, so the first load fails;
            // finally restores it even if the wait throws.
            openProfile(loaded = false) { stub { master["profile"] = "broken" } }
            waitFor { shows("Не удалось загрузить профиль") }
        } finally { stub { master["profile"] = profile } }
        tap("Повторить")
        waitFor { shows("Иван Петров") }
        balance("-20.00")
        // Pause and resume reload the profile, which now shows the negative balance as a
        // commission debt.
        controller.pause().resume()
        waitFor { shows("Долг по комиссии") && shows("-20 Br") }
        balance("300.00")
        // Dragging down from just under the top of the name's parent triggers pull to refresh.
        node("Иван Петров").onParent().performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        waitFor { shows("300 Br") }
        balance("125.50")
    }

    @Test fun scheduleOpensFromSettingsAndFromHomeBanner() {
        openProfile()
        tap("График работы")
        assertTrue(shows("Мой график"))
        controller.get().onBackPressedDispatcher.onBackPressed()
        settle(1000)
        assertFalse(shows("Мой график"))
        PendingNavigation.requestNavigation(Tab.Home)
        waitFor { MasterContext.backTab == Tab.Home }
        // The Home banner switches the back tab to Profile and opens the schedule there.
        tap("Выберите выходные")
        waitFor { MasterContext.backTab == Tab.Profile && shows("Мой график") }
        assertFalse(ScheduleRequest.open)
    }

    @Test fun testCallRingsTheDispatchOperator() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openProfile()
        tap("Тестовый звонок")
        assertTrue(shows("звонок уйдёт оператору Анна Смирнова"))
        tap("Позвонить")
        // The call targets manager 2 and has left IDLE.
        waitFor { CallEngine.peer == CallPeer(CallUserType.MANAGER, 2, "Анна Смирнова") && CallEngine.status != CallStatus.IDLE }
        CallEngine.hangUp()
        settle()
    }

    @Test fun updateCheckReportsAvailableCurrentOrFailure() {
        openProfile()
        val path = "/downloads/android/latest.json"
        val latest = stub { backend.media.getValue(path) }
        fun check(expected: String) {
            node("Проверить обновления").performSemanticsAction(SemanticsActions.OnClick)
            waitFor { MasterToast.text == expected }
            // The pause lets the toast and request finish before the next check.
            settle(2000)
        }
        check("Доступна версия 1.1.0")
        // Rewrites every versionCode in the manifest to 1, equal to the installed one, so no
        // update is offered.
        stub { backend.media[path] = latest.first to String(latest.second).replace(Regex("\"versionCode\":\\d+"), "\"versionCode\":1").toByteArray() }
        assertTrue(String(stub { backend.media.getValue(path) }.second).contains("\"versionCode\":1"))
        // The installed app is the manifest's versionCode 1, versionName 1.0.0.
        check("У вас последняя версия 1.0.0")
        stub { backend.media.remove(path) }
        check("Не удалось проверить")
        stub { backend.media[path] = latest }
    }

    @Test fun logoutAsksFirstThenReturnsToLogin() {
        openProfile()
        tap("Выйти из аккаунта")
        tap("Отмена")
        assertFalse(shows("Выйти из аккаунта?"))
        assertTrue(Session.state.value is Session.State.LoggedIn)
        tap("Выйти из аккаунта")
        // A tap on the card's title keeps the sheet: only a tap outside the card closes it.
        compose.onAllNodesWithText("Выйти из аккаунта?", useUnmergedTree = true).onLast().performClick()
        settle(500)
        assertTrue(shows("Выйти из аккаунта?"))
        tap("Выйти")
        waitFor { shows("Войдите, чтобы увидеть свои заказы") }
        assertTrue(Session.state.value is Session.State.LoggedOut)
        assertNull(TokenStore.access)
        // The tabs' 30 s poll stops with them: no orders request after logout.
        val i = backend.routes.indexOfFirst { it.method == "GET" && it.pattern.matches("/orders/") }
        val route = backend.routes[i]
        var polls = 0
        // The wrapper counts each call and then runs the original handler, keeping the same method
        // and pattern.
        backend.routes[i] = Route(route.method, route.pattern, false) { polls++; route.handler(it) }
        // 31 s is one second longer than the poll period.
        settle(31_000)
        // The original route is restored before asserting, so a failure does not leave the counter
        // in place.
        backend.routes[i] = route
        assertEquals(0, polls)
    }
}
