/*
 * Tests conferences and the assistant call against the stub: UI flows from the Profile tab, direct
 * calls on ConferenceSession, and pushes passed through MastersMessagingService. The @Before step
 * grants microphone, camera and notification permissions, clears dispatch offers and signs in, so
 * every test starts signed in. invite reads the master's invite status from the stub's db under
 * its lock. pushAndTap feeds a data-only RemoteMessage to a freshly built service, finds the
 * posted notification by title and starts MainActivity with its content intent. Tests then wait on
 * screen text or shared state such as MasterConferences.session and AssistantCallState.active.
 */
package ru.renberio.masters.features.conference

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.allViews
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import io.livekit.android.renderer.TextureViewRenderer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.features.chat.ConfJoin
import ru.renberio.masters.features.chat.ConferenceSessionItem
import ru.renberio.masters.features.chat.MasterConferences
import ru.renberio.masters.features.push.MastersMessagingService
import ru.renberio.masters.stub.objs

/** Conferences on the stub (profile section, cover, LiveKit stand-in room) and the assistant call. */
class ConferenceTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Takes the first conference with the given id and returns the MASTER:7 entry of its invites;
     * first throws when no conference has that id.
     */
    private fun invite(conf: Int) = synchronized(backend.lock) {
        (backend.db["conferences"] as List<*>).map { it as Map<*, *> }.first { it["id"] == conf }["invites"].let { (it as Map<*, *>)["MASTER:7"] }
    }
    /** Delivers a push and taps its notification, as the system would open MainActivity. */
    private fun pushAndTap(title: String, vararg data: Pair<String, String>) {
        // The service is built and created by Robolectric, then handed a message that carries only
        // the given data pairs.
        Robolectric.buildService(MastersMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())
        settle(300)
        // The notification is matched on its title extra; first throws if the service posted none
        // with that title.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getString(Notification.EXTRA_TITLE) == title }
        // The activity starts from the intent saved in the notification's PendingIntent, as a tap
        // on it would deliver.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup()
        settle()
    }

    @Before fun signedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        synchronized(backend.lock) { backend.db.objs("offers").clear() }   // no dispatch offer card over the tab bar
        signIn("master@example.com", "master123")
    }

    @Test fun liveConferenceJoinsIntoCoverWithCameraAndLeaves() {
        val activity = launch().get()
        compose.onNodeWithText("Профиль").performClick()
        waitFor { shows("Идёт: Планёрка мастеров") }
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        waitFor { shows("Иван Петров (вы)") }
        // Joining sets the master's invite for conference 1 to joined in the stub.
        assertEquals("joined", invite(1))
        waitFor { shows("1 участник · идёт запись") }
        compose.onNodeWithContentDescription("Камера").performClick()
        waitFor { compose.onAllNodesWithContentDescription("Сменить камеру").fetchSemanticsNodes().isNotEmpty() }
        // The master's tile shows the camera's video view.
        waitFor { activity.window.decorView.allViews.any { it is TextureViewRenderer } }
        compose.onNodeWithContentDescription("Выйти").performClick()
        // Leaving must clear the shared session as well as remove the master's tile.
        waitFor { MasterConferences.session == null && !shows("Иван Петров (вы)") }
    }

    @Test fun plannedConferenceDeclineTellsTheStub() {
        launch()
        compose.onNodeWithText("Профиль").performClick()
        waitFor { shows("Разбор сложных заказов") }
        compose.onNodeWithText("Не смогу").performScrollTo().performClick()
        // Declining must both store declined on invite 2 and drop the conference card.
        waitFor { invite(2) == "declined" && !shows("Разбор сложных заказов") }
    }

    @Test fun sessionTogglesMicAndScreenAndReportsFailures() = runBlocking {
        val join = ConfJoin("ws://127.0.0.1/livekit", backend.issueConferenceToken(backend.user("MASTER:7")!!, "conf-1"), "conf-1")
        val session = ConferenceSession(app, ConferenceSessionItem(1, "Планёрка", join))
        session.connect(micAllowed = true)
        assertEquals(ConferenceSession.Phase.Connected, session.phase)
        assertTrue(session.room.localParticipant.isMicrophoneEnabled)
        // toggleMic flips the local participant's microphone from on to off.
        session.toggleMic()
        assertFalse(session.room.localParticipant.isMicrophoneEnabled)
        session.setScreen(true, null)             // no capture result: sharing stays off
        assertFalse(session.screenOn)
        // The only participant is the master, and displayName marks it with the (вы) suffix.
        assertEquals("Иван Петров (вы)", session.displayName(session.people.single()))
        session.leave()

        val refused = ConferenceSession(app, ConferenceSessionItem(1, "Планёрка", join))
        // With micAllowed false, connect reports the microphone error text.
        refused.connect(micAllowed = false)
        assertEquals("Нет доступа к микрофону — разрешите его в Настройках", refused.errorText)
        // Camera permission is denied first so that toggleCamera reports the camera error.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        refused.toggleCamera()
        assertEquals("Нет доступа к камере — разрешите её в Настройках", refused.errorText)

        val broken = ConferenceSession(app, ConferenceSessionItem(1, "Планёрка", ConfJoin("", "")))
        broken.connect(micAllowed = true)
        // Join data with empty fields makes connect end in Phase.Failed carrying the connection
        // message.
        assertEquals(ConferenceSession.Phase.Failed("Не удалось подключиться к конференции"), broken.phase)
    }

    @Test fun conferencePushTapJoinsTheConference() {
        pushAndTap("Конференция началась", "type" to "conference_call", "conference_id" to "1", "title" to "Планёрка мастеров", "host" to "Анна Смирнова")
        waitFor { shows("Иван Петров (вы)") && shows("Планёрка мастеров") }
        compose.onNodeWithContentDescription("Выйти").performClick()
        waitFor { MasterConferences.session == null }
    }

    @Test fun assistantCallPushTapShowsOverlayAndLateAnswerReachesStub() {
        // The buttons arrive as a JSON array string inside the push data, each with an id and a
        // title.
        pushAndTap("Звонок ассистента", "type" to "assistant_call", "order_id" to "101", "text" to "Вы успеваете к клиенту?",
            "buttons" to """[{"id":"on_way","title":"Выехал"},{"id":"late","title":"Опаздываю"}]""")
        waitFor { shows("Ассистент") && shows("Вы успеваете к клиенту?") && shows("Выехал") }
        // The overlay is up while AssistantCallState.active is true; it must turn false once the
        // answer is sent.
        assertTrue(AssistantCallState.active)
        compose.onNodeWithText("Опаздываю").performClick()
        waitFor { shows("На сколько опоздаете?") }
        compose.onNodeWithText("20 минут").performClick()
        waitFor { shows("Ответ отправлен: Опаздываю") }
        val answer = synchronized(backend.lock) {
            (backend.db["orders"] as List<*>).map { it as Map<*, *> }.first { it["id"] == 101 }["attendance"] as Map<*, *>
        }
        // The late answer is stored on order 101's attendance with the 20 minutes picked.
        assertEquals("late", answer["answer"])
        assertEquals(20, answer["minutes"])
        waitFor { !AssistantCallState.active }
    }
}
