/*
 * Signs in as the blocked master (user 8), whose profile carries a commission_block, and walks
 * through the screen that the block puts up. The flows covered are a payment receipt reaching
 * backend.db "receipts", sends refused without a photo or a sum, the payment link and its copy
 * button, the administrator call, the shift card, and the swipe on a new order row. The @Before
 * step restores the profile from a text snapshot of the seed's block. The snapshot is held in the
 * companion object, so it is taken once per class and each test starts from the same block,
 * whatever earlier tests changed. The last test switches to user 9 and resets that user's flag
 * itself, since @Before only restores user 8.
 */
package ru.renberio.masters.features.locked

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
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
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.features.calls.CallEngine
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.fromJson
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs
import ru.renberio.masters.stub.toJson

/** The commission block screen of a master in debt, and the lock while the balance is negative. */
class LockedTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // The floating tab bar covers the screen's foot: a tap goes to the control itself, as a user's after scrolling.
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast()
        .performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Read live from backend.db on every access, so a test's edits to the profile show at once;
     * first throws if user 8 is missing.
     */
    private val blocked: Obj get() = backend.db.objs("users").first { it["id"] == 8 }.obj("profile")

    companion object {
        // Lives in the companion, so it persists across the fresh instance JUnit makes for each
        // test. Storing it as a JSON string means later changes to the profile cannot alter the
        // snapshot.
        private var seedBlock: String? = null
    }

    @Before fun blockedMasterInDebt() {
        // Each test starts from the seed's block, whatever an earlier one did to it.
        seedBlock = seedBlock ?: toJson(blocked["commission_block"]).toString()
        blocked["commission_block"] = fromJson(kotlinx.serialization.json.Json.parseToJsonElement(seedBlock!!))
        // Set again each time, because the receipt test clears it.
        blocked["is_blocked_by_balance"] = true
        backend.db.objs("offers").clear()
        // Grants location and audio, and gives the location manager a last known GPS fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.2389; longitude = 76.8897; time = System.currentTimeMillis()
        })
    }

    /**
     * Defaults to the blocked master; the balance-lock test passes user 9's email instead.
     */
    private fun start(email: String = "blocked@example.com") {
        signIn(email, "master123")
        activity = launch().get()
    }

    /**
     * Encodes an 8×8 bitmap as PNG bytes and registers them under a content URI. It taps the
     * attach button, then answers the pending activity-for-result with RESULT_OK and that URI. The
     * registered stream can be read only once.
     */
    private fun pickPhoto() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/picked/receipt")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        tap("Прикрепить фото чека")
        // Lets the picker launch before nextStartedActivityForResult is read.
        settle(500)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { shows("Фото чека выбрано") }
    }

    @Test fun receiptGoesToStubAndLockLiftsWhenDebtIsPaid() {
        start()
        waitFor { shows("Оплатите комиссию") }
        assertTrue(shows("4 284 ₸"))
        pickPhoto()
        tap("Отправить чек")
        waitFor { backend.db.objs("receipts").any { it["user"] == "MASTER:8" } }
        // Assumes the new receipt is appended last; the wait above only proves that some receipt
        // from MASTER:8 exists.
        val receipt = backend.db.objs("receipts").last()
        // The amount that reaches the balance: 98 % of the 4 284 paid, in whole tenge.
        assertEquals("4198", receipt["sum"])
        assertTrue(receipt["note"].toString().startsWith("Оплата комиссии: оплачено 4 284 ₸"))
        waitFor { shows("Ждёт проверки") }

        // The administrator approves: the stub's profile no longer holds the block.
        blocked.remove("commission_block"); blocked["is_blocked_by_balance"] = false; blocked["balance"] = "0"
        // A longer wait than the default, because the app has to pick up the changed profile
        // without any action from the test.
        waitFor(20_000) { shows(", Олег") }
    }

    @Test fun sendWithoutPhotoOrSumIsRefused() {
        start()
        val before = backend.db.objs("receipts").size
        tap("Отправить чек")
        waitFor { shows("Прикрепите фото чека") }
        pickPhoto()
        // Empties the last editable field after a photo is attached, so the next send is refused
        // for the missing sum rather than the photo.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        tap("Отправить чек")
        waitFor { shows("Укажите сумму оплаты") }
        // Gives any late request time to land before the receipts are counted, so a receipt sent
        // anyway would change the count.
        settle(1000)
        assertEquals(before, backend.db.objs("receipts").size)
    }

    @Test fun paymentLinkCopyAndWaysOut() {
        start()
        waitFor { shows("Оплатите комиссию") }
        tap("Оплатить через Kaspi")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://kaspi.example/pay/masters", open.dataString)

        compose.onAllNodesWithText("Скопировать").onLast().performTouchInput { down(center); up() }
        settle(500)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("KZ-0042", clip?.getItemAt(0)?.text.toString())

        tap("Мои заказы")
        waitFor { MasterContext.backTab == Tab.Orders }
        tap("Написать администратору")
        // The seed's master is also blocked by balance, which locks the chat tab.
        waitFor { shows("Доступ ограничен") }
    }

    @Test fun adminCallStartsCallToAdministrator() {
        start()
        waitFor { shows("Оплатите комиссию") }
        tap("Позвонить администратору")
        waitFor { CallEngine.peer != null }
        assertEquals("Сергей Орлов", CallEngine.peer?.name)
        assertEquals(1, CallEngine.peer?.id)
        CallEngine.hangUp()
    }

    @Test fun shiftCardOpensAndClosesShift() {
        start()
        waitFor { shows("Оплатите комиссию") }
        tap("Открыть смену")
        waitFor { (backend.db.obj("shifts")["MASTER:8"] as Obj?)?.get("open") == true }
        waitFor { shows("На смене с") }
        tap("Закрыть")
        waitFor { shows("Закрыть смену?") }
        compose.onAllNodesWithText("Закрыть смену").onLast().performClick()
        waitFor { (backend.db.obj("shifts")["MASTER:8"] as Obj?)?.get("open") == false }
        waitFor { shows("Открыть смену") }
    }

    @Test fun newOrderOffersPaymentInsteadOfAccept() {
        // LinkedHashMap makes a shallow copy of order 301: the top-level keys are new, but nested
        // maps are shared with 301. It becomes order 302 with number 5202 and status new.
        backend.db.objs("orders") += LinkedHashMap(backend.db.objs("orders").first { it["id"] == 301 })
            .apply { put("id", 302); put("order", 5202); put("status", "Новый") }
        start()
        PendingNavigation.requestNavigation(Tab.Orders)
        waitFor { shows("№5202") }
        // An urgent row of a master in debt offers payment, not acceptance.
        compose.onAllNodesWithText("№5202", substring = true).onLast().performTouchInput {
            // Drags 10 × 80 = 800 px to the left to reveal the row's swipe action.
            down(center); repeat(10) { moveBy(Offset(-80f, 0f)) }; up()
        }
        waitFor { shows("Оплатить") }
        assertTrue(compose.onAllNodesWithText("Принять").fetchSemanticsNodes().isEmpty())
        tap("№5202")
        waitFor { shows("Кабинет закрыт за долг") }
        // Accepts either a no-break space or a narrow no-break space as the thousands separator,
        // because number formatting may produce either one.
        assertTrue(shows("Долг 4\u00a0200 ₸") || shows("Долг 4\u202f200 ₸"))
        tap("Оплатить долг")
        waitFor { shows("Оплатите комиссию") && MasterContext.backTab == Tab.Home }
    }

    @Test fun balanceLockSendsToProfileForTopUp() {
        val dmitry = backend.db.objs("users").first { it["id"] == 9 }.obj("profile")
        dmitry["is_blocked_by_balance"] = true
        start("dmitry@example.com")
        waitFor { shows("Доступ ограничен") }
        tap("Пополнить счёт")
        waitFor { MasterContext.backTab == Tab.Profile }
        // Cleared by hand, because @Before resets only user 8.
        dmitry["is_blocked_by_balance"] = false
    }
}
