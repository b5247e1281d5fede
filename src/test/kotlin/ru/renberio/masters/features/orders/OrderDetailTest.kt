/*
 * Drives the order card through the Compose UI against the in-process stub backend, checking both
 * the screen and the stub's order rows. Setup prepares location, adds two cloned orders, signs in
 * and waits on the Orders tab. Each test opens a card with open(), presses controls with tap(),
 * then polls with waitFor, either the screen through shows() or the live order map through
 * order(). Dispatcher actions are simulated by writing to the stub directly, and Robolectric
 * shadows answer the photo picker, the permission request and outgoing intents.
 */
package ru.renberio.masters.features.orders

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.stub.objs

/** The order card opened from the list: its status buttons, sheets, refresh and the photo to the dispatch room. */
class OrderDetailTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity
    /**
     * Substring match over every composed node, other tabs included; it returns false rather than
     * throwing when nothing matches, so it suits waitFor polling.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns the stub's live map for the order, so reads see the app's later writes and writes
     * reach the app on its next load; throws if no order has that id.
     */
    private fun order(id: Int) = backend.db.objs("orders").first { it["id"] == id }

    @Before fun masterOnOrdersTab() {
        // The stub's pending offers are emptied before launch, so their card does not cover the
        // screen.
        backend.db.objs("offers").clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.9075; longitude = 27.4900; time = System.currentTimeMillis()
        })
        // A second new order, for the refusal, and a second accepted one, for the location refusal.
        if (backend.db.objs("orders").none { it["id"] == 150 }) {
            // The guard keeps the clones from being added twice if the stub's rows outlive one
            // test. The copy is shallow: any nested maps stay shared with order 102.
            backend.db.objs("orders") += LinkedHashMap(order(102)).apply { put("id", 150); put("order", 5150) }
            // Without number_label the clone is found under №5151, which the location test opens,
            // while order 101 keeps showing as №A-5101.
            backend.db.objs("orders") += LinkedHashMap(order(101)).apply { put("id", 151); put("order", 5151); remove("number_label") }
        }
        signIn("master@example.com", "master123")
        activity = launch().get()
        PendingNavigation.requestNavigation(Tab.Orders)
        waitFor { shows("Мои заказы") && shows("№A-5101") }
    }

    /** Opens the card of the order numbered [number], from the segment [segment]. */
    private fun open(number: String, segment: String? = null) {
        // A segment is clicked first only for orders outside the default one, such as the closed
        // №5098 and №5095.
        segment?.let { compose.onNodeWithText(it).performClick() }
        waitFor { shows(number) }
        // The number can sit in several nodes, so the last match is clicked.
        compose.onAllNodesWithText(number, substring = true).onLast().performClick()
        waitFor { shows("Заказ $number") }
    }

    // The floating tab bar covers the card's foot: a tap goes to the control itself, as a user's after scrolling.
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast()
        .performSemanticsAction(SemanticsActions.OnClick)

    @Test fun statusButtonsAcceptEnRouteAndOnPlace() {
        open("№5102")
        tap("Принять заказ")
        waitFor { order(102)["status"] == "Принял" && shows("Выехал — в пути") }
        tap("Выехал — в пути")
        waitFor { order(102)["en_route_at"] != null }
        waitFor { shows("Я на месте — начать работу") && !shows("Выехал — в пути") }
        tap("Я на месте — начать работу")
        waitFor { shows("Отмечено: на месте") }
        waitFor { order(102)["status"] == "В работе" && shows("Сложная диагностика") }
    }

    @Test fun refuseNewOrderMarksItNotAccepted() {
        open("№5150")
        tap("Отказаться")
        waitFor { shows("Отказаться от заказа №5150?") }
        // Same label twice: the first tap hit the card's button, this one hits the confirmation
        // dialog's, which is the last clickable match.
        tap("Отказаться")
        waitFor { order(150)["status"] == "Не принял" }
        // The card closes once the refusal went through.
        waitFor { !shows("Заказ №5150") }
    }

    @Test fun doborCreatesChildOrder() {
        open("№5098", "Закрытые")
        tap("Добор")
        waitFor { shows("Создан заказ №") }
        val child = backend.db.objs("orders").last()
        assertEquals("Добор к заказу №5098", child["reason_appeal"])
        assertEquals("Принял", child["status"])
    }

    /** The dispatcher sets the order in work; the card's pull to refresh shows it, then diagnostics and a new agreement. */
    @Test fun refreshThenDiagnosticsThenNewAgreement() {
        open("№A-5101")
        // Written straight into the stub as the dispatcher's change; the open card still shows the
        // old status until it is refreshed.
        order(101)["status"] = "В работе"
        // A 1500 px drag down from the top of the card title triggers pull to refresh.
        compose.onAllNodesWithText("Заказ №A-5101").onLast().performTouchInput { swipeDown(top, top + 1500f) }
        waitFor { shows("Сложная диагностика") }
        tap("Сложная диагностика")
        waitFor { shows("ЧТО С ТЕХНИКОЙ") }
        // Fields go in tree order: note, then prepayment 20, then price 60, as the asserts below
        // confirm.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Нужна замена платы")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("20")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("60")
        tap("Отправить")
        waitFor { order(101)["status"] == "Сложная диагностика" }
        assertEquals("60", order(101)["diag_price"])
        assertEquals("Нужна замена платы", order(101)["notes"])

        waitFor { shows("Изменить договорённость") }
        tap("Изменить договорённость")
        waitFor { shows("Договорённость") }
        // The agreement sheet orders its fields differently: here index 1 is the price, so 60
        // becomes 80 while the prepayment stays 20.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("80")
        tap("Сохранить")
        waitFor { order(101)["diag_price"] == "80" }
        assertEquals("20", order(101)["diag_prepayment"])
    }

    @Test fun photoReachesDispatchRoom() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/picked/1")
        // The 8×8 PNG is served for the picked content URI, so the app reads real image bytes when
        // it opens it.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        open("№5095", "Закрытые")
        tap("Фото")
        settle(500)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker is answered with RESULT_OK and the content URI, as a gallery would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { shows("Фото отправлено в диспетчерскую") }
        val room = backend.db.objs("messages").filter { it["room"] == 1 }
        assertTrue(room.any { it["attachment_type"] == "image" && it["sender_id"] == 7 })
        waitFor { backend.db.objs("messages").any { it["message"] == "Фото по заказу №5095" } }
    }

    @Test fun onPlaceAsksForLocationAndExplainsRefusal() {
        // Denial overrides the grant made in setup, so the on-site tap has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        open("№5151")
        tap("Я на месте — начать работу")
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // The dialog is answered by hand, with PERMISSION_DENIED for every requested permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        waitFor { shows("Нужен доступ к геолокации") }
        assertEquals("Принял", order(151)["status"])
    }

    @Test fun quickActionsOpenRouteAndDispatcher() {
        open("№5102")
        assertTrue(shows("Минск, ул. Притыцкого, 29") && !shows("Минск, Минск"))
        tap("Маршрут")
        // nextStartedActivity holds the launched route intent; its URI carries the destination
        // coordinates and the auto mode.
        assertEquals("https://yandex.ru/maps/?rtext=~53.9081,27.4867&rtt=auto", shadowOf(app).nextStartedActivity.dataString)
        tap("Диспетчер")
        // The chat tab hides the tab bar.
        waitFor { !shows("Аналитика") }
    }
}
