package ru.renberio.masters.features.chat

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.robolectric.android.controller.ActivityController
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.objs
import ru.renberio.masters.stub.toJson

/** What the chat tests share: the master in the Chat tab, rooms opened from the list, a second socket on a room. */
abstract class ChatAppTest : AppTest() {
    /** Another user's socket on a room (the manager's by default), as their own app would hold it. */
    inner class Peer(room: Int, user: String = "MANAGER:2") : WebSocketListener() {
        val frames = CopyOnWriteArrayList<String>()
        private val token = backend.issueAccess(backend.user(user)!!)
        private val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(backend.origin.replace("http", "ws") + "/ws/chat/?room_id=$room&token=$token").build(), this)
        init { until { backend.sockets.online(user) } }
        override fun onMessage(webSocket: WebSocket, text: String) { frames += text }
        fun send(type: String, data: Any?) = ws.send(toJson(mapOf("token" to token, "type" to type, "data" to data)).toString())
        fun close() = ws.close(1000, null)
    }

    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun shows(text: String) = count(text) > 0
    /** The last match: hidden tabs (Home, composed first) stay in the tree below the Chat tab. */
    fun node(text: String): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }
    fun until(condition: () -> Boolean) = waitFor(60_000, condition)
    fun messages(): List<Obj> = synchronized(backend.lock) { backend.db.objs("messages").toList() }
    fun message(text: String): Obj = messages().last { it["message"] == text }
    /** The dispatch card shows its room's last message (other tests of the class add to it). */
    fun dispatchCard() = (messages().last { it["room"] == 1 }["message"] as String).take(20)

    var app: ActivityController<MainActivity>? = null

    /** Rooms left open would keep their sockets (and read marks) going into the next test of the class. */
    @After fun closeApp() { app?.pause()?.stop()?.destroy(); settle(500) }

    fun openChat() {
        // No order offer card over the composer: the seeded one is withdrawn.
        synchronized(backend.lock) { backend.db.objs("offers").clear() }
        signIn("master@example.com", "master123")
        app = launch()
        // The tab bar's «Диспетчерская» is the Chat tab.
        until { shows("Главная") }
        compose.onNodeWithText("Диспетчерская").performClick()
        until { shows("Написать лично администратору") }
        settle(1000)   // the mood strip above the rooms settles
    }

    /** Opens a room from the list by a text in its card; waits for [history] (any message by default) and the socket. */
    fun openRoom(card: String, history: String = "") {
        openChat()
        node(card).performClick()
        // The history shows in the room's message list (Home's dispatch card may show the same text).
        until { compose.onAllNodes(hasText(history, substring = true) and hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNodes().isNotEmpty()
            && !shows("Написать лично администратору") && backend.sockets.online("MASTER:7") }
    }

    fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        settle(300)
        compose.onNode(hasContentDescription("Отправить")).performClick()
    }

    /** The textless tappable nodes (icons, pictures) whose centres lie in [area], left to right. */
    fun tappablesIn(area: Rect): List<SemanticsNodeInteraction> {
        val all = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))
        return all.fetchSemanticsNodes().withIndex().filter { (_, n) -> area.contains(n.boundsInRoot.center) }
            .sortedBy { it.value.boundsInRoot.left }.map { all[it.index] }
    }
    fun bounds(text: String) = node(text).fetchSemanticsNode().boundsInRoot
    /** Bounds of the text itself, not of the bubble or row it is merged into. */
    fun textBounds(text: String, substring: Boolean = true) = compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().last().boundsInRoot
}
