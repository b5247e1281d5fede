/*
 * Covers the Играть tab against the stub and compares the balance shown with the master's wallet
 * in the stub after each action. openGame resets the wallet and story state, launches the app on
 * the tab and waits until the shown balance matches the seeded coins. stub runs a block under
 * backend.lock; wallet and the other readers walk MASTER:7's objects in the stub's db. shownCoins
 * parses the balance the screen shows, and tap scrolls the game to its end before bringing a
 * target into view and clicking it. Outcomes drawn by the stub are read back from its db, so
 * assertions hold whatever it drew.
 */
package ru.renberio.masters.features.game

import android.Manifest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.features.calls.CallEngine
import ru.renberio.masters.stub.HttpError
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.Route
import ru.renberio.masters.stub.int
import ru.renberio.masters.stub.list
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs

/** The Играть tab against the stub: wallet, slots, wheel, scratch card, shop, stories and the dispatch sheet. */
class GameTest : AppTest() {
    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun <T> stub(block: () -> T): T = synchronized(backend.lock) { block() }
    /**
     * wallet takes no lock itself, so every use below sits inside stub.
     */
    private fun wallet(): Obj = backend.db.obj("wallets").obj("MASTER:7")
    private fun stubCoins() = stub { wallet()["coins"].int() }
    /**
     * Story state is kept per master and then per story id as a string.
     */
    private fun storyState(id: Int): Obj = stub { backend.db.obj("story_state").obj("MASTER:7").obj(id.toString()) }

    /** Fresh wallet on the stub, then the app on the Играть tab. */
    private fun openGame(coins: Int) {
        stub {
            // The wallet starts with item 1 already bought, which is why the shop shows one
            // Получено ✓ at first.
            wallet().clear(); wallet()["coins"] = coins; wallet()["bought"] = mutableListOf<Any?>(1)
            backend.db.obj("story_state").obj("MASTER:7").clear()
            backend.db.objs("offers").clear()   // no dispatch offer card over the tab bar
        }
        signIn("master@example.com", "master123")
        launch()
        waitFor { compose.onAllNodes(tab("Играть")).fetchSemanticsNodes().isNotEmpty() }
        settle(1500) // the tab bar slides in once the balance gate has loaded
        compose.onNode(tab("Играть")).performClick()
        // The wait needs the jackpot text and the seeded coins shown together, so no test starts
        // on a stale balance.
        waitFor { shows("Джекпот мастера") && shownCoins() == coins }
    }

    /**
     * Reads the second child of the Мастер-Коины node and keeps its digits, so 12 400 becomes
     * 12400; a missing node or no digits gives null.
     */
    private fun shownCoins(): Int? = runCatching {
        compose.onNodeWithContentDescription("Мастер-Коины").onChildAt(1).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.filter(Char::isDigit).toInt()
    }.getOrNull()

    private fun tab(title: String) = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** Scrolls the game to its end first, so that the target does not sit under the floating tab bar. */
    private fun tap(target: SemanticsMatcher) {
        // Scrolls the container holding the balance 10 000 px down through its ScrollBy action.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasContentDescription("Мастер-Коины")))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        compose.onNode(target).performScrollTo()
        settle(300)
        compose.onNode(target).performClick()
    }

    private fun tap(text: String) = tap(hasText(text))

    @Test fun walletShowsTheStubCoins() {
        openGame(12400)
        assertTrue(shows("12 400"))
        // The balance is kept for the next start (and for Home's game card).
        assertEquals(12400, GameApi.cachedCoins(ApplicationProvider.getApplicationContext()))
        // Coins changed elsewhere show when the tab is shown again.
        stub { wallet()["coins"] = 8150 }
        compose.onNode(tab("Главная")).performClick()
        settle(500)
        compose.onNode(tab("Играть")).performClick()
        waitFor { shownCoins() == 8150 }
    }

    @Test fun slotSpinTakesTheBetAndPaysWhatTheStubDrew() {
        openGame(5000)
        tap("Играть (50 МК)")
        waitFor { shows("Крутим…") }
        waitFor { shows("Играть (50 МК)") && !shows("Ищем жирный заказ") }
        settle(500)
        // The spin takes 50 from 5000, so any coins above 4950 are the payout: 0 is a loss, 50
        // returns the bet, anything else is a jackpot.
        val win = stubCoins() - (5000 - 50)
        assertEquals(stubCoins(), shownCoins())
        when (win) {
            0 -> assertTrue(JackpotData.losePhrases.any { shows(it) })
            50 -> assertTrue(shows("Пара инструментов! Ставка вернулась: +50 МК"))
            else -> {
                assertTrue(shows("Джекпот!") && shows("+$win МК"))
                // A jackpot must equal some symbol's multiplier times the 50 bet, for example a
                // multiplier of 10 gives 500.
                assertTrue(JackpotData.symbols.any { it.mult * 50 == win })
            }
        }
    }

    @Test fun wheelSpinChargesAndPaysTheSectorPrize() {
        openGame(1000)
        tap("🎡 Колесо")
        tap("Крутить за 100 МК")
        waitFor { shows("Едем…") }
        waitFor(15_000) { shows("Крутить за 100 МК") }
        settle(500)
        // The sector is the index of the wheel description shown; indexOfFirst gives −1 when none
        // is shown.
        val sector = JackpotData.wheel.indexOfFirst { shows(it.desc) }
        val prize = stub { backend.db.obj("game").objs("wheel")[sector]["prize"].int() }
        // 1000 minus the 100 spin leaves 900, plus the stub's prize for that same sector index.
        assertEquals(900 + prize, stubCoins())
        assertEquals(stubCoins(), shownCoins())
    }

    @Test fun scratchTicketIsBoughtAndItsThreeDoorsPay() {
        openGame(1000)
        tap("🎫 Халтурка")
        tap(hasContentDescription("Дверь 1"))
        waitFor { shows("Сначала нажми «Играть (250 МК)» внизу!") }
        tap("Играть (250 МК)")
        // Buying the 250 ticket takes 1000 down to 750 and leaves three doors to open.
        waitFor { shows("Осталось открыть дверей: 3") && shownCoins() == 750 }
        // Doors 0, 4 and 8 are opened; after each of the first two the remaining count drops to 2
        // and then 1, and the third ends the round.
        listOf(0, 4, 8).forEachIndexed { n, door ->
            tap(hasContentDescription("Дверь ${door + 1}"))
            waitFor { shows(if (n < 2) "Осталось открыть дверей: ${2 - n}" else "Обход завершён!") }
        }
        settle(1000)
        val doors = stub { wallet().obj("scratch").list("doors").map { it.int() } }
        // The final coins are 750 plus the stub's values of exactly those three doors.
        assertEquals(750 + doors[0] + doors[4] + doors[8], stubCoins())
        assertEquals(stubCoins(), shownCoins())
    }

    @Test fun shopBuysAPrizeAStarAndACoinPack() {
        // The master's BYN balance is set in the stub's profile before launch for the coin pack
        // purchase.
        stub { backend.db.list("users").map { it.obj() }.first { it["id"] == 7 }.obj("profile")["balance"] = "125.50" }
        openGame(50000)
        tap("🏆 Призы")
        assertEquals(1, compose.onAllNodesWithText("Получено ✓").fetchSemanticsNodes().size)
        tap("Рабочие перчатки")
        // The gloves cost 12 000 here: 50 000 drops to 38 000, and bought grows from [1] to [1,
        // 2].
        waitFor { shownCoins() == 38000 }
        waitFor { compose.onAllNodesWithText("Получено ✓").fetchSemanticsNodes().size == 2 }
        assertEquals(listOf(1, 2), stub { wallet().list("bought").map { it.int() } })

        tap("Купить за 25 000 МК")
        compose.onNode(hasText("Купить") and hasAnyAncestor(isDialog())).performClick()
        // A star costs 25 000, taking 38 000 to 13 000, and the stars line shows one filled.
        waitFor { shownCoins() == 13000 }
        assertEquals(1, stub { wallet().list("stars").size })
        waitFor { shows("⭐ ☆ ☆ ☆ ☆") }

        assertTrue(shows("Ваш баланс: 125.50 BYN"))
        tap("5 000 МК")
        tap("Купить")
        waitFor { shownCoins() == 18000 }
        // The 5 000 coin pack adds coins to 13 000 for 18 000 and takes 20 BYN, 125.50 down to
        // 105.50.
        waitFor { shows("Ваш баланс: 105.50 BYN") }
        assertEquals(18000, stubCoins())
    }

    @Test fun notEnoughCoinsShowsTheErrorAndTakesTheServerBalance() {
        openGame(5000)
        // The app still shows 5 000 while the stub holds 30: the refusal carries the real balance.
        stub { wallet()["coins"] = 30 }
        tap("Играть (50 МК)")
        waitFor { shownCoins() == 30 }
        assertTrue(shows("Не хватает Мастер-Коинов"))
        // After the refusal the app holds 30; the second tap must show the error again while
        // neither balance changes.
        settle(3000)
        // Now the app knows: it refuses by itself and sends nothing.
        tap("Играть (50 МК)")
        waitFor { shows("Не хватает Мастер-Коинов") }
        assertEquals(30, shownCoins())
        assertEquals(30, stubCoins())
    }

    @Test fun storyIsSeenClaimedReactedToAndRepliedTo() {
        openGame(1000)
        waitFor { shows("Бонусы и акции") }
        // The viewer moves on every 6 s of frame time: let only settle() move the clock.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Бонусы и акции").performClick()
        waitFor { shows("Бонус за отзыв") }
        waitFor { storyState(2)["seen"] == true }
        compose.onNodeWithContentDescription("Ответ на историю").performTextInput("Клиент оставил отзыв")
        // A server failure leaves the bonus to take again.
        val failing = Route("POST", Regex("/masters/stories/\\d+/claim/"), true) { throw HttpError(500, "Сбой") }
        stub { backend.routes.add(0, failing) }
        compose.onNodeWithText("Забрать 200 МК +200 МК").performClick()
        waitFor { shows("Сбой") }
        stub { backend.routes.remove(failing) }
        assertTrue(!shows("Бонус получен ✓") && storyState(2)["claimed"] != true)
        compose.onNodeWithText("Забрать 200 МК +200 МК").performClick()
        // The 200 bonus on 1000 coins gives 1200 on screen and in the stub.
        waitFor { shows("Бонус получен ✓") && shownCoins() == 1200 }
        assertEquals(true, storyState(2)["claimed"])
        assertEquals(1200, stubCoins())
        compose.onNodeWithText("🔥").performClick()
        waitFor { storyState(2)["reaction"] == "🔥" }
        compose.onNodeWithText("➤").performClick()
        waitFor { shows("Ответ отправлен в диспетчерскую") }
        // The reply reaches the stub as a message that quotes the story title before the typed
        // text.
        assertTrue(stub { backend.db.objs("messages").any { it["message"] == "Ответ на историю «Бонус за отзыв»: Клиент оставил отзыв" } })
    }

    @Test fun storyPushOpensThatStory() {
        openGame(1000)
        compose.onNode(tab("Главная")).performClick()
        settle(1000)
        // A story push names story 4; opening it marks the story seen and clears the pending story
        // id.
        PendingNavigation.handlePushTap(mapOf("type" to "story", "story_id" to "4"))
        waitFor { shows("Срочно в Уручье") }
        waitFor { storyState(4)["seen"] == true }
        assertEquals(null, PendingNavigation.pendingStoryId)
    }

    @Test fun dispatchSheetListsStaffAndHistoryAndCalls() {
        // Microphone permission is granted before the call is placed.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        openGame(1000)
        waitFor { shows("Заказ №A-5101 в работе") }
        compose.onNodeWithText("📞 Диспетчерская").performClick()
        waitFor { shows("Диспетчерская связь") && shows("Завершён") && shows("Пропущен") }
        assertTrue(shows("Администратор"))
        compose.onAllNodes(hasContentDescription("Позвонить:", substring = true))[0].performClick()
        waitFor { CallEngine.peer != null }
        // The first call button goes to peer id 1, and hangUp ends the call for the next test.
        assertEquals(1, CallEngine.peer!!.id)
        CallEngine.hangUp()
    }
}
