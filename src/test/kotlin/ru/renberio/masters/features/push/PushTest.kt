/*
 * Drives a Robolectric-built MastersMessagingService by calling onNewToken and onMessageReceived
 * directly. Each test then checks the effects on the stub backend's user record, on the
 * notifications recorded by the NotificationManager shadow, on OfferCenter or on CallEngine. The
 * push helper wraps key–value pairs into RemoteMessage data and then settles, so assertions see
 * the app's handling. Tests that expect a posted notification grant POST_NOTIFICATIONS first. The
 * dispatch and empty-push cases compare notification counts before and after instead of asserting
 * none exist.
 */
package ru.renberio.masters.features.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.features.calls.CallEngine
import ru.renberio.masters.features.calls.CallStatus
import ru.renberio.masters.features.orders.OfferCenter
import java.time.OffsetDateTime

/** Pushes as Robolectric's host delivers them to MastersMessagingService, and the permission prompt. */
class PushTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the service is created on first use inside a test body and then reused for every
     * push and onNewToken call in that test.
     */
    private val service by lazy { Robolectric.buildService(MastersMessagingService::class.java).create().get() }
    private fun push(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())
        settle(300)
    }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Reads MASTER:7 under backend.lock, the lock this code holds whenever it touches stub data;
     * the !! fails the test if the stub has no such user.
     */
    private fun master() = synchronized(backend.lock) { backend.user("MASTER:7")!! }

    @Test fun newTokenReachesProfileOnlyWhileLoggedIn() {
        signIn("master@example.com", "master123")
        Session.logout()
        // While logged out the token must not reach the profile; the long settle gives any upload
        // time to happen before the negative check.
        service.onNewToken("token-logged-out")
        settle(1000)
        assertNotEquals("token-logged-out", master()["device_token"])

        signIn("master@example.com", "master123")
        service.onNewToken("token-logged-in")
        waitFor { master()["device_token"] == "token-logged-in" }
        // push_features must be exactly one entry, call_data, stored alongside the token.
        assertEquals(listOf("call_data"), master()["push_features"])
    }

    @Test fun chatPushPostsNotificationThatOpensTheChatTab() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("master@example.com", "master123")
        push("type" to "chat_message", "room_id" to "3", "title" to "Диспетчер", "body" to "Заказ №5101: клиент ждёт")
        val n = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == "Диспетчер" }
        assertEquals("masters_chat_orders", n.channelId)
        // The notification's PendingIntent is unpacked to the Intent it would fire, and that
        // Intent then starts MainActivity as a tap would.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("3", tap.getStringExtra("room_id"))
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        waitFor { compose.onAllNodesWithText("Клуб · Компьютеры").fetchSemanticsNodes().isNotEmpty() }   // the chat tab's room list
    }

    @Test fun dispatchPushRefreshesOffersFromTheStubWithoutNotification() {
        signIn("master@example.com", "master123")
        launch()
        waitFor { OfferCenter.offers.map { it.id }.containsAll(listOf(1, 2)) }
        synchronized(backend.lock) {
            @Suppress("UNCHECKED_CAST")
            (backend.db["offers"] as MutableList<Any?>) += linkedMapOf("id" to 3, "kind" to "regular", "order_id" to 202, "master" to 7,
                "eta_minutes" to 30, "distance_km" to 5.0, "expires_at" to OffsetDateTime.now().plusHours(1).toString(), "status" to "pending")
        }
        // Counting before the push, rather than expecting zero, tolerates notifications already
        // posted earlier in the test.
        val before = notifications().size
        push("type" to "dispatch_offer", "offer_id" to "3")
        // Offer 3 exists only in the stub, so its appearance in OfferCenter shows the push made
        // the app fetch offers again.
        waitFor(1500) { OfferCenter.offers.any { it.id == 3 } }
        assertEquals(before, notifications().size)
    }

    @Test fun staffGetsCallPushesAsPlainNotificationsAndEmptyPushesShowNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("manager@example.com", "manager123")
        push("type" to "incoming_call", "call_id" to "c-1", "from_name" to "Иван Петров", "title" to "Звонок", "body" to "Иван Петров звонит")
        // For a manager the incoming_call push must leave CallEngine IDLE and only post a plain
        // notification on the masters_chat_orders channel.
        assertEquals(CallStatus.IDLE, CallEngine.status)
        assertTrue(notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Звонок" && it.channelId == "masters_chat_orders" })
        val count = notifications().size
        // An order_update push with no title or body is expected to post nothing, so the count
        // stays the same.
        push("type" to "order_update")
        assertEquals(count, notifications().size)
    }
}
