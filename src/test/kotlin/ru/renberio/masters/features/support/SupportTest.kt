/*
 * Tests the Помощь tab as a master against the stub. It covers chat history with the long-press
 * copy menu, and sending with an optimistic row plus a failure that restores the draft. It also
 * covers speech input through Robolectric's SpeechRecognizer shadow, emoji insertion, calling a
 * specialist through CallEngine, and the back button. openSupport signs in, launches, waits for
 * the tab bar and opens the tab; its settle calls give the tab bar and the screen time to appear.
 * Dispatch offers are cleared before each test, and the failing chat route is added only inside
 * try/finally.
 */
package ru.renberio.masters.features.support

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.calls.CallEngine
import ru.renberio.masters.features.calls.CallStatus
import ru.renberio.masters.stub.HttpError
import ru.renberio.masters.stub.Route
import ru.renberio.masters.stub.objs

/** The Помощь tab against the stub: history, sending, voice input, copy, back and calling a specialist. */
class SupportTest : AppTest() {
    /** The stub's pending dispatch offers are dropped: their card covers the tab bar. */
    @Before fun noOffers() { synchronized(backend.lock) { backend.db.objs("offers").clear() } }

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openSupport() {
        signIn("master@example.com", "master123")
        launch()
        waitFor { shows("Помощь") }
        settle(1500) // the tab bar slides in once the balance gate has loaded
        compose.onNodeWithText("Помощь").performClick()
        waitFor { shows("ИИ-ассистент") }
        settle(1500)
    }

    /**
     * Matches Играть only on a node with the Tab role, so the same text elsewhere does not count;
     * tells whether the tab bar is in the semantics tree.
     */
    private fun tabBarShows() = compose.onAllNodes(hasText("Играть") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        .fetchSemanticsNodes().isNotEmpty()

    /**
     * Always types into the first text field on screen, which on this tab is the chat composer.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    @Test fun showsStubHistoryAndCopiesOnLongPress() {
        openSupport()
        waitFor { shows("Как пополнить баланс?") && shows("Проверка занимает до часа") }
        // A long press opens the menu with Копировать; its click must put exactly the message text
        // on the system clipboard.
        compose.onNodeWithText("Как пополнить баланс?", substring = true).performTouchInput { longClick() }
        settle(500)
        compose.onNodeWithText("Копировать").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("Как пополнить баланс?", clip?.getItemAt(0)?.text.toString())
    }

    @Test fun sentMessageShowsAtOnceThenStubAnswersAndAFailureGivesTheDraftBack() {
        openSupport()
        waitFor { shows("Как пополнить баланс?") }
        type("Когда открыть смену?")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // One 16 ms frame is enough for the sent text to appear before the stub's reply, so the
        // row is added before the server answers.
        compose.mainClock.advanceTimeBy(16)
        assertTrue(shows("Когда открыть смену?"))
        waitFor { shows("Смена открывается на главном экране") }
        assertTrue(shows("ИИ-ассистент · всегда на связи"))

        // Inserted at index 0 so it is matched ahead of the normal route; any POST to
        // /support/chat, with or without a trailing slash, fails with 503.
        val down = Route("POST", Regex("/support/chat/?"), true) { throw HttpError(503, "Ассистент недоступен") }
        backend.routes.add(0, down)
        try {
            type("Где ключи?")
            compose.onNodeWithContentDescription("Отправить").performClick()
            waitFor { shows("Не удалось отправить сообщение") }
            // The optimistic row is gone and the text is back in the composer.
            assertEquals(1, compose.onAllNodesWithText("Где ключи?", substring = true).fetchSemanticsNodes().size)
            compose.onNodeWithContentDescription("Отправить").assertExists()
        } finally { backend.routes.remove(down) }
    }

    @Test fun speechAndEmojiFillTheInputAndASpeechErrorShowsTheBanner() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A resolvable RecognitionService registered for the service interface makes speech
        // recognition available to the app; the names only need to resolve.
        val service = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        openSupport()
        // Off centre: the send button sits shrunk to a dot at the centre while the draft is empty.
        fun tapMic() = compose.onNodeWithContentDescription("Голосовое")
            .performTouchInput { click(Offset(width * 0.25f, height * 0.25f)) }
        tapMic()
        settle(300)
        // The listening banner Говорите… must appear after the mic tap.
        assertTrue(shows("Говорите…"))
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognizer intent must ask for Russian, ru-RU.
        assertEquals("ru-RU", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("не греет бойлер"))
        })
        waitFor { shows("не греет бойлер") }
        // After results the recognizer is destroyed, so the second tap creates a new one, fetched
        // again below with getLatestSpeechRecognizer.
        assertTrue(recognizer.isDestroyed)
        compose.onNodeWithContentDescription("Эмодзи").performClick()
        waitFor { shows("🔥") }
        compose.onNodeWithText("🔥").performClick()
        // The emoji is appended to the end of the recognised text.
        waitFor { shows("не греет бойлер🔥") }

        // The draft is emptied again so the second mic tap meets the same layout as the first.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        settle(500)
        tapMic()
        settle(300)
        // ERROR_AUDIO must show the recording-failed banner and remove the listening banner.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        waitFor { shows("Не удалось начать запись") }
        assertFalse(shows("Говорите…"))
    }

    @Test fun callReachesTheDispatchSpecialistOrToastsWithoutOne() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openSupport()
        settle()
        compose.onNodeWithContentDescription("Позвонить").performClick()
        // A non-null CallEngine.peer shows a call was started; the stub's dispatch specialist is
        // expected to have id 2.
        waitFor { CallEngine.peer != null }
        assertEquals(2, CallEngine.peer!!.id)
        assertTrue(CallEngine.status != CallStatus.IDLE)
        // Hanging up returns the engine to a free state before the second attempt.
        CallEngine.hangUp()

        // A new SupportViewModel is passed straight to callSpecialist; the expected outcome is a
        // toast starting with Специалист сейчас недоступен rather than a call.
        callSpecialist(SupportViewModel())
        assertTrue(MasterToast.text!!.startsWith("Специалист сейчас недоступен"))
    }

    @Test fun backReturnsToThePreviousTab() {
        signIn("master@example.com", "master123")
        launch()
        waitFor { shows("Заказы") }
        settle(1500)
        compose.onNodeWithText("Заказы").performClick()
        // Visiting Orders first makes it the tab that back should return to.
        waitFor { MasterContext.backTab == Tab.Orders }
        compose.onNodeWithText("Помощь").performClick()
        waitFor { shows("ИИ-ассистент") }
        settle(1000)
        // Visited tabs stay composed (hidden): the tab bar, hidden on a chat tab, tells where we are.
        assertFalse(tabBarShows())
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor { tabBarShows() }
        // Back from Помощь must restore Orders as the current tab.
        assertEquals(Tab.Orders, MasterContext.backTab)
    }
}
