package ru.renberio.masters.features.orders

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import ru.renberio.masters.MainActivity
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.stub.Dates
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs

/** Dispatcher offers over the tabs: polled while the app is started, answered from the card. */
class OffersTest : AppTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private var app: ActivityController<MainActivity>? = null

    // The offer centre lives as long as the app: closing the activity resets it for the next test.
    @After fun closeApp() { app?.pause()?.stop()?.destroy() }

    private fun start() { signIn("master@example.com", "master123"); app = launch() }

    private fun offer(id: Int) = backend.db.objs("offers").first { it["id"] == id }

    /** Puts an offer of [kind] for the order [orderId] to master 7 on the stub, as the dispatcher would. */
    private fun dispatch(id: Int, kind: String, orderId: Int) {
        backend.db.objs("offers") += obj("id" to id, "kind" to kind, "order_id" to orderId, "master" to 7, "eta_minutes" to 15,
            "distance_km" to 2.0, "expires_at" to Dates.resolve("@at+60m"), "status" to "pending")
    }

    @Test fun acceptingOfferAssignsOrderAndDeclineAnswersNext() {
        backend.db.objs("offers").clear()
        dispatch(1, "urgent", 201); dispatch(2, "regular", 202)
        start()
        waitFor(4_000) { shows("Новый заказ") && shows("№5110") }   // the first poll fetches, well before the next one at 8 s
        assertTrue(compose.onAllNodesWithText("Минск, ул. Ванеева, 22").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Принять").performClick()
        waitFor { offer(1)["status"] == "accepted" }
        val order = backend.db.objs("orders").first { it["id"] == 201 }
        assertEquals(7, (order["master"] as Map<*, *>)["id"])
        assertEquals("Принял", order["status"])
        waitFor { MasterContext.orders.any { it.id == 201 } }

        waitFor { shows("№5111") }
        compose.onNodeWithText("Отклонить").performClick()
        waitFor { offer(2)["status"] == "declined" }
        waitFor { !shows("Новый заказ") }
    }

    @Test fun pollingStopsWhileAppIsStopped() {
        backend.db.objs("offers").clear()
        start()
        app!!.pause().stop()
        dispatch(3, "urgent", 202)
        settle(10_000)
        assertTrue(OfferCenter.offers.isEmpty())
        app!!.start().resume()
        waitFor { shows("№5111") }
        assertFalse(OfferCenter.offers.isEmpty())
    }

    @Test fun wakeupOfferOpensShift() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.90; longitude = 27.55; time = System.currentTimeMillis()
        })
        backend.db.obj("shifts").remove("MASTER:7")
        backend.db.objs("offers").clear()
        dispatch(4, "wakeup", 202)
        start()
        waitFor { shows("Рядом есть заказ — откройте смену") }
        compose.onAllNodesWithText("Открыть смену").onLast().performClick()
        waitFor { (backend.db.obj("shifts")["MASTER:7"] as Map<*, *>?)?.get("open") == true }
        assertEquals(53.90, ((backend.db.obj("shifts")["MASTER:7"] as Map<*, *>)["open_location"] as Map<*, *>)["lat"])
        waitFor { !shows("Рядом есть заказ") }
        // The stub stops listing the wakeup offer too, so it does not come back after a restart.
        assertTrue(runBlocking { OffersApi.mine() }.isEmpty())
        waitFor { shows("Я работаю") }   // Home's duty row follows the shift opened from the offer
    }
}
