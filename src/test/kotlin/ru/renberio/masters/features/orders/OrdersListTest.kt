/*
 * Exercises the Orders tab's list against the stub: segment switching and the row swipe actions
 * that accept, set en route, mark on site, close and call. Setup mirrors the order card tests,
 * placing the device at a fixed point with at(). swipe() drags a row left to reveal its buttons,
 * which are then clicked by their text, and results are checked by polling the stub's orders,
 * locations and messages tables. Because other tabs stay composed, a segment's rows are measured
 * by count() deltas rather than by presence.
 */
package ru.renberio.masters.features.orders

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs

/** The Orders tab's list: segments and the swipe actions, as a master sees them against the stub. */
class OrdersListTest : AppTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun order(id: Int) = backend.db.objs("orders").first { it["id"] == id }

    @Before fun masterOnOrdersTab() {
        backend.db.objs("offers").clear()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // This point is the baseline fix; its latitude comes back as en_route_location below and
        // it passes the on-site distance check.
        at(53.9050, 27.5600)
        signIn("master@example.com", "master123")
        launch()
        PendingNavigation.requestNavigation(Tab.Orders)
        waitFor { shows("Мои заказы") && shows("№A-5101") }
    }

    /** Puts the device at [lat], [lng]; without them it has no fix. */
    private fun at(lat: Double? = null, lng: Double = 0.0) {
        val lm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, lat?.let {
            Location(LocationManager.GPS_PROVIDER).apply { latitude = it; longitude = lng; time = System.currentTimeMillis() }
        })
    }

    /** Drags the row holding [text] to the left, far enough to open its actions. */
    private fun swipe(text: String) {
        compose.onAllNodesWithText(text).onLast().performTouchInput {
            // Ten 80 px steps move the pointer 800 px left before release; the one second settle
            // lets the revealed actions finish appearing.
            down(center); repeat(10) { moveBy(Offset(-80f, 0f)) }; up()
        }
        settle(1000)
    }

    @Test fun listShowsStubOrdersBySegment() {
        // Other tabs stay composed, so a segment's rows are told by how the counts change.
        val active = count("№A-5101"); val diag = count("№5093"); val done = count("№5098")
        compose.onNodeWithText("Диагностика").performClick()
        // Opening Diagnostics adds one node for №5093 and drops one for №A-5101, as the rows move
        // between segments.
        waitFor { count("№5093") == diag + 1 }
        assertEquals(active - 1, count("№A-5101"))
        compose.onNodeWithText("Закрытые").performClick()
        waitFor { count("№5098") == done + 1 && shows("№5095") && shows("№5090") }
        assertEquals(diag, count("№5093"))
        // The closed row's income is the master's 30 % of the clean 150.
        assertTrue(shows("Ваш доход 45"))
    }

    @Test fun swipeAcceptAndEnRouteMoveOrdersOnStub() {
        swipe("№5102")
        compose.onNodeWithText("Принять").performClick()
        waitFor { order(102)["status"] == "Принял" }
        // The stub keeps the master's location under MASTER:7 and ties it to the order just
        // accepted.
        waitFor { backend.db.obj("locations")["MASTER:7"]?.let { (it as Map<*, *>)["order_id"] } == 102 }

        waitFor { shows("Вы приняли заказ") }
        swipe("№5102")
        compose.onNodeWithText("В пути").performClick()
        waitFor { order(102)["en_route_at"] != null }
        // 53.905 is the latitude set by at() in setup.
        assertEquals(53.905, (order(102)["en_route_location"] as Map<*, *>)["lat"])
    }

    @Test fun swipeOnSiteChecksThreeKilometres() {
        at()
        swipe("№A-5101")
        compose.onNodeWithText("На месте").performClick()
        // With no fix the row reports that the location could not be found.
        waitFor { shows("Не удалось определить местоположение") }

        // This fix is 0.045° north and 0.14° east of the baseline, about 5 km and 9 km, and the
        // message puts the order a little over 10 km away, beyond the three kilometres.
        at(53.95, 27.70)
        swipe("№A-5101")
        compose.onNodeWithText("На месте").performClick()
        waitFor { shows("Вы находитесь в 10.") }
        assertEquals("Принял", order(101)["status"])

        at(53.9050, 27.5600)
        swipe("№A-5101")
        compose.onNodeWithText("На месте").performClick()
        // Back at the baseline the check passes and the stub moves the order to work.
        waitFor { order(101)["status"] == "В работе" }
        // The chat message names the order as №5101, without the A- label.
        waitFor { backend.db.objs("messages").any { it["message"].toString().contains("на месте по заказу №5101") } }
        waitFor { backend.db.obj("locations")["MASTER:7"]?.let { (it as Map<*, *>)["order_id"] } == 101 }
    }

    @Test fun swipeCloseSendsCheckAndReadyStatus() {
        compose.onNodeWithText("Диагностика").performClick()
        waitFor { shows("№5093") }
        // Order 106 is the row listed as №5093.
        swipe("№5093")
        compose.onNodeWithText("Закрыть").performClick()
        waitFor { shows("ОБЩИЙ ЧЕК") }
        // Field 0 is the check total and field 1 the expenses: 80 against 50 is refused and the
        // order keeps no total.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("50")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("80")
        compose.onAllNodesWithText("Закрыть заказ").onLast().performClick()
        waitFor { shows("Расходы больше суммы чека") }
        assertEquals(null, order(106)["total"])
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("250")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("40")
        compose.onNodeWithText("Перевод").performClick()
        compose.onAllNodesWithText("Закрыть заказ").onLast().performClick()
        waitFor { order(106)["status"] == "Готов" }
        // The clean receipt is 250 minus 40 expenses, 210.
        assertEquals("210", order(106)["clean_receipt"])
        // The chosen payment method is stored on the order's master entry as a one item list.
        assertEquals(listOf("Перевод"), (order(106)["master"] as Map<*, *>)["incoming_payment_methods"])
        waitFor { shows("Заказ закрыт") }
    }

    @Test fun swipeDialsClientOnlyWhenPhoneIsShown() {
        swipe("№A-5101")
        compose.onNodeWithText("Клиенту").performClick()
        val dial = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+375291112233", dial.dataString)
        // The new order hides the client's phone until the master is on site.
        swipe("№5102")
        // The label now appears on more than one row, so the last match is clicked.
        compose.onAllNodesWithText("Клиенту").onLast().performClick()
        waitFor { shows("Телефон клиента откроется") }
        // nextStartedActivity pops the queue, so null here means the second tap started no intent.
        assertEquals(null, shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity)
    }
}
