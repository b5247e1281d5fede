/*
 * Checks incoming calls and other pushes while the app's signalling socket is down or the app is
 * not on screen. Pushes are delivered straight to a MastersMessagingService built by Robolectric.
 * Notifications are read from the shadow NotificationManager, with the call's own notification
 * picked by the masters_calls channel, and the stub's call status is read under backend.lock. A
 * Peer plays the manager's side, and before each test the microphone and notification permissions
 * are granted and the master signs in.
 */
package ru.renberio.masters.features.calls

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.features.push.MastersMessagingService
import java.util.UUID

/** Incoming calls while the app is not on screen: the push, the heads-up notification and its buttons. */
class CallNotificationTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val service by lazy { Robolectric.buildService(MastersMessagingService::class.java).create().get() }
    private fun push(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())
        // settle gives the work posted by the service time to finish before notifications are
        // checked.
        settle(300)
    }
    private fun callNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it.channelId == "masters_calls" }
    /**
     * The status is null when the stub holds no call record with this id.
     */
    private fun status(callId: String) = synchronized(backend.lock) { (backend.db["calls"] as List<*>).map { it as Map<*, *> }.firstOrNull { it["call_id"] == callId }?.get("status") }

    @Before fun signedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        signIn("master@example.com", "master123")
    }

    @Test fun incomingCallPushShowsHeadsUpAndItsDeclineTellsTheCaller() {
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        CallSignalSocketClient.disconnect()                // the app's socket is down: the push wakes it
        val id = UUID.randomUUID().toString()
        // The invite goes out before the push, so the stub already has the call when the push
        // arrives.
        peer.send("CALL_INVITE", id, sdp = "offer")
        push("type" to "incoming_call", "call_id" to id, "from_name" to "Анна Смирнова")
        val n = callNotification()!!
        assertEquals("Анна Смирнова", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Сбросить", "Ответить"), n.actions.map { it.title.toString() })
        // After the push the engine picks up the pending invite and rings with the same call id.
        waitFor { CallEngine.status == CallStatus.INCOMING && CallEngine.currentCallId == id }

        // actions[0] is Сбросить, following the order asserted above.
        n.actions[0].actionIntent.send()
        waitFor { peer.got("CALL_REJECT", id) != null }
        assertEquals(CallStatus.IDLE, CallEngine.status)
        // Declining sends CALL_REJECT to the caller, the stub marks the call REJECTED, and the
        // notification is removed.
        assertEquals("REJECTED", status(id))
        assertNull(callNotification())
        peer.close()
    }

    @Test fun declineFromNotificationBeforeTheInviteArrivesGoesOverRest() {
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        CallSignalSocketClient.disconnect()
        val id = UUID.randomUUID().toString()
        peer.send("CALL_INVITE", id, sdp = "offer")
        // The stub must record the invite as RINGING before the notification is shown, so the
        // decline has a call to reject.
        waitFor { status(id) == "RINGING" }
        IncomingCallNotifier.show(app, id, "Анна Смирнова")   // as the push does before the socket is up
        // The engine has no invite for this id, yet the decline still reaches the caller and the
        // stub.
        callNotification()!!.actions[0].actionIntent.send()
        waitFor { peer.got("CALL_REJECT", id) != null }
        assertEquals("REJECTED", status(id))
        assertEquals(CallStatus.IDLE, CallEngine.status)
        peer.close()
    }

    @Test fun answerFromNotificationOpensAppAndAcceptsOnceTheInviteArrives() {
        val peer = Peer(backend, "MANAGER:2")
        waitFor { backend.sockets.online("MANAGER:2") }
        val id = UUID.randomUUID().toString()
        peer.send("CALL_INVITE", id, sdp = "offer")
        push("type" to "incoming_call", "call_id" to id, "from_name" to "Анна Смирнова")
        // savedIntent is the Intent behind the answer action's PendingIntent. MainActivity is
        // started with it, as a tap would start it.
        val answer = shadowOf(callNotification()!!.actions[1].actionIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(answer)).setup()
        waitFor { peer.got("CALL_ACCEPT", id) != null }
        // Without an ICE candidate from the caller the call stays short of IN_CALL.
        peer.send("CALL_ICE_CANDIDATE", id, candidate = true)
        waitFor { CallEngine.status == CallStatus.IN_CALL }
        assertNull(callNotification())
        CallEngine.hangUp()
        waitFor { peer.got("CALL_HANGUP", id) != null }
        // The activity is taken through pause, stop and destroy once the call has ended.
        activity.pause().stop().destroy()
        peer.close()
    }

    @Test fun callEndPushClosesTheRingingCall() {
        val peer = Peer(backend, "MANAGER:2")
        // Here the feature is installed and the socket connected, so the invite reaches the engine
        // over the socket before any push.
        CallsFeature.install(app)
        CallSignalSocketClient.connect()
        waitFor { backend.sockets.online("MANAGER:2") && backend.sockets.online("MASTER:7") }
        val id = UUID.randomUUID().toString()
        peer.send("CALL_INVITE", id, sdp = "offer")
        waitFor { CallEngine.status == CallStatus.INCOMING }
        assertEquals(id, IncomingCallNotifier.currentCallId)   // not on screen: a heads-up, not the ringtone
        // The call_end push ends the ringing call at once, so the asserts that follow need no
        // waitFor.
        push("type" to "call_end", "call_id" to id)
        assertEquals(CallStatus.IDLE, CallEngine.status)
        assertNull(callNotification())
        peer.send("CALL_HANGUP", id)           // the caller's own end, as the push announced
        // Only after the caller's own hangup does the stub mark the unanswered call MISSED.
        waitFor { status(id) == "MISSED" }
        peer.close()
    }

    @Test fun callAndConferenceNotificationsKeepTheirOwnSlotsAndTaps() {
        // Each of the three pushes is of a different kind and posts its own notification.
        push("type" to "conference_call", "conference_id" to "1", "title" to "Планёрка мастеров", "host" to "Анна Смирнова")
        push("type" to "assistant_call", "order_id" to "101", "text" to "Успеваете?", "buttons" to "[]")
        val id = UUID.randomUUID().toString()
        push("type" to "incoming_call", "call_id" to id, "from_name" to "Анна Смирнова")
        // Finds the notification by its title and returns the Intent behind its content tap.
        // single fails if the title is missing or repeated.
        fun tap(title: String) = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == title }.contentIntent).savedIntent
        assertEquals("conference", tap("Конференция началась").getStringExtra("special_call"))
        assertEquals("assistant", tap("Звонок ассистента").getStringExtra("special_call"))
        assertEquals(id, tap("Анна Смирнова").getStringExtra(IncomingCallBridge.EXTRA_CALL_ID))
        push("type" to "call_end", "call_id" to id)
        assertNull(callNotification())
        // call_end removes only the call's notification, which leaves the conference and assistant
        // ones.
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
