/*
 * Drives the Chat tab through Compose semantics against the in-process stub backend and checks
 * each outcome both on screen and in the stub's db. Data is seeded or read inside
 * synchronized(backend.lock) before or after the UI acts. Peer objects play other users' sockets:
 * their frames record what the app sent, and send() pushes events the app must render. Each test
 * opens the list or a room through ChatAppTest helpers, acts by click, gesture or typing, then
 * passes until a screen or stub condition that must hold.
 */
package ru.renberio.masters.features.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renberio.masters.stub.HttpError
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.Route
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs

/** The Chat tab against the stub: the room list, a room's history and live messaging over /ws/chat/. */
class ChatTest : ChatAppTest() {
    @Test fun listShowsStubRoomsDispatchFirst() {
        // The direct room gets the newest message: it comes right after the dispatch room, which stays first.
        val unread = synchronized(backend.lock) {
            // Both posts come from users other than the master, so each adds unread messages to
            // its room as MASTER:7 sees it.
            backend.api.postMessage(backend.api.room(1, "MASTER:7"), backend.user("ROOT:1"), "Проверьте графики")
            backend.api.postMessage(backend.api.room(2, "MANAGER:2"), backend.user("MANAGER:2"), "Жду вас в офисе")
            // The expected badge is read from the stub's roomJson for room 1 as MASTER:7, inside
            // the same lock as the posts, so the assertion follows the stub's own unread_count
            // rule.
            backend.api.roomJson(backend.api.room(1, "MASTER:7"), "MASTER:7")["unread_count"]
        }
        openChat()
        val top = listOf(dispatchCard(), "Жду вас в офисе", "Клуб · Компьютеры")
            .map { node(it).fetchSemanticsNode().boundsInRoot.top }
        // The tops are in screen order only when the list equals its sorted copy: dispatch card,
        // then the direct room showing its newest message, then the club room.
        assertEquals(top.sorted(), top)
        // The dispatch card counts the messages of others after the master's read mark.
        val card = node(dispatchCard()).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        // The card's text list ends with the badge, so its last entry must equal the stub's count
        // as a string.
        assertEquals("$unread", card.last())
    }

    @Test fun openingRoomShowsHistoryUnreadMarkAndMarksRead() {
        // A message from ROOT:1 posted before opening puts something after the master's read mark,
        // which the separator checked below depends on.
        synchronized(backend.lock) { backend.api.postMessage(backend.api.room(1, "MASTER:7"), backend.user("ROOT:1"), "Смены на неделю утверждены") }
        openRoom(dispatchCard(), "Доброе утро! Сегодня много заказов")
        assertTrue(shows("Непрочитанные сообщения"))
        assertTrue(shows("Мастер ivan_pc открыл смену"))
        val last = messages().filter { it["room"] == 1 }.maxOf { it["id"] as Int }
        // Read marks sit under reads, keyed by user and then by room id as a string; room 1 counts
        // as read once its entry equals the highest id found just above.
        until { synchronized(backend.lock) { backend.db.obj("reads").obj("MASTER:7")["1"] } == last }
    }

    @Test fun sentMessageReachesStubAndSecondSocket() {
        openRoom("Анна Смирнова · менеджер")
        // The argument matches the id of the room the test opens: 2 here for the direct room, 1
        // for the dispatch room further down.
        val manager = Peer(2)
        // Text the keyboard commits whole is typed text, even while styled text is on the clipboard.
        (ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newHtmlText("", "жирный", "<b>жирный</b>"))
        type("Выезжаю к клиенту")
        // Typing in the composer told the other side first.
        until { manager.frames.any { "Выезжаю к клиенту" in it && "NEW_MESSAGE" in it } }
        // The TYPING frame is found by its quoted type together with the master's username among
        // everything the peer received.
        assertTrue(manager.frames.any { "\"TYPING\"" in it && "ivan_pc" in it })
        // sender_id 7 is the user of MASTER:7, so the stub stored the message under the app's own
        // master.
        assertEquals(7, message("Выезжаю к клиенту")["sender_id"])
        manager.close()
    }

    @Test fun messageAndTypingFromAnotherSocketAppearLive() {
        openRoom("Анна Смирнова · менеджер")
        val manager = Peer(2)
        // A TYPING event with a null payload is enough for the room to show the typing line with
        // the sender's first name.
        manager.send("TYPING", null)
        until { shows("Анна печатает…") }
        manager.send("NEW_MESSAGE", "Запчасти уже на складе")
        until { shows("Запчасти уже на складе") }
        // A message of another clears the typing line; the open room marks it read.
        until { !shows("печатает…") && synchronized(backend.lock) { backend.db.obj("reads").obj("MASTER:7")["2"] } == message("Запчасти уже на складе")["id"] }
        manager.close()
    }

    @Test fun replyReactAndEditChangeStub() {
        openRoom("Анна Смирнова · менеджер", "загляните завтра в офис")
        val manager = Peer(2)
        // Swiping a bubble to the left replies to it: its author shows again above the composer.
        val authors = count("Оператор Анна")
        node("загляните завтра в офис").performTouchInput { swipeLeft() }
        // The author's name already appears on bubbles, so the reply preview is detected as
        // exactly one more occurrence than was counted before the swipe.
        until { count("Оператор Анна") == authors + 1 }
        type("Заеду в 10")
        until { messages().any { it["message"] == "Заеду в 10" } }
        // reply_to must hold the id of the swiped message, 6 in the stub's seed.
        assertEquals(6, message("Заеду в 10")["reply_to"])
        until { manager.frames.any { "Заеду в 10" in it } }

        // Long press opens the menu: a quick reaction goes to the stub and comes back as a chip.
        node("Хорошо, буду к 10:00.").performTouchInput { longClick() }
        until { shows("Ответить") }
        node("👍").performClick()
        until { shows("👍 1") }
        val reactions = message("Хорошо, буду к 10:00.")["reactions"] as List<*>
        // The single reaction lists exactly one user: the master, as id 7 of type MASTER.
        assertEquals(listOf(obj("id" to 7, "type" to "MASTER")), (reactions.single() as Obj)["users"])
        // «Ещё» in the menu opens the full picker, whose emoji goes the same way.
        node("Хорошо, буду к 10:00.").performTouchInput { longClick() }
        until { shows("Ещё") }
        node("Ещё").performClick()
        until { shows("🎉") }
        node("🎉").performClick()
        until { shows("🎉 1") }

        // Editing an own message replaces its text in the stub and on the screen.
        node("Хорошо, буду к 10:00.").performTouchInput { longClick() }
        until { shows("Изменить") }
        node("Изменить").performClick()
        until { shows("Редактирование") }
        // The composer is found as the node with a set-text action, and its whole text is
        // replaced, not appended to.
        compose.onNode(hasSetTextAction()).performTextReplacement("Хорошо, буду к 11:00.")
        settle(300)
        compose.onNode(hasContentDescription("Отправить")).performClick()
        until { shows("Хорошо, буду к 11:00.") && !shows("Редактирование") }
        assertEquals(true, message("Хорошо, буду к 11:00.")["is_edited"])
        manager.close()
    }

    @Test fun staffPinAndDeleteArriveLive() {
        openRoom(dispatchCard(), "Доброе утро! Сегодня много заказов")
        val manager = Peer(1)
        manager.send("PIN_MESSAGE", mapOf("id" to 1))
        until { shows("Закреплённое сообщение") }
        manager.send("DELETE_MESSAGE", mapOf("id" to 4))
        until { !shows("клиент просит позвонить") }
        // Message 4 must be gone from the stub's records as well as from the screen.
        assertTrue(messages().none { it["id"] == 4 })
        manager.close()
    }

    @Test fun directChatWithContactOpens() {
        openChat()
        node("Написать лично администратору").performClick()
        until { shows("Сергей Орлов") }
        node("Сергей Орлов").performClick()
        until { shows("Сергей") && shows("Сообщение") && !shows("Написать лично администратору") }
        // The direct room just created is taken as the last entry of rooms.
        val room = synchronized(backend.lock) { backend.db.objs("rooms").last() }
        // Members are compared as a set, so their order in the stub does not matter.
        assertEquals(setOf("MASTER:7", "ROOT:1"), (room["members"] as List<*>).toSet())
        until { backend.sockets.online("MASTER:7") }
        type("Здравствуйте, вопрос по выплате")
        // The message must land in the new room's id, not only carry the right text.
        until { messages().any { it["room"] == room["id"] && it["message"] == "Здравствуйте, вопрос по выплате" } }
    }

    @Test fun mutingRoomShowsOnList() {
        openChat()
        node("Анна Смирнова · менеджер").performTouchInput { longClick() }
        until { shows("Выключить на 8 часов") }
        node("Выключить на 8 часов").performClick()
        // Mutes are kept per user and per room id as a string: the entry exists after muting and
        // is gone after unmuting.
        until { synchronized(backend.lock) { backend.db.obj("mutes").obj("MASTER:7")["2"] } != null }
        node("Анна Смирнова · менеджер").performTouchInput { longClick() }
        until { shows("Включить уведомления") }
        node("Включить уведомления").performClick()
        until { synchronized(backend.lock) { backend.db.obj("mutes").obj("MASTER:7")["2"] } == null }
    }

    @Test fun participantsSheetPokesAndCalls() {
        openRoom("Анна Смирнова · менеджер")
        var called: Triple<String, Int, String>? = null
        // The hook is swapped for a lambda that records its arguments, so pressing call captures
        // type, id and name without starting a call.
        ChatHooks.startCall = { type, id, name -> called = Triple(type, id, name) }
        node("не в сети").performClick()
        until { shows("Участники чата") }
        // The master's own row has no buttons; the manager's has write, call and poke, by their words.
        val words = listOf("Написать", "Позвонить", "Подтолкнуть")
        // inRow keeps each word that has a node whose vertical center lies between the named row's
        // top and bottom; filtering keeps list order, so a result equal to words means all three
        // buttons share that row.
        fun inRow(name: String) = bounds(name).let { row -> words.filter { word ->
            compose.onAllNodesWithText(word).fetchSemanticsNodes().any { it.boundsInRoot.center.y in row.top..row.bottom } } }
        assertEquals(words, inRow("anna_disp"))
        assertTrue(inRow("ivan_pc").isEmpty())
        node("Подтолкнуть").performClick()
        until { synchronized(backend.lock) { backend.db.objs("pokes").any { it["to"] == "MANAGER:2" && it["from"] == "MASTER:7" } } }
        node("Позвонить").performClick()
        until { called != null && !shows("Участники чата") }
        assertEquals(Triple("MANAGER", 2, "anna_disp"), called)
    }

    @Test fun clubChannelCommentsGoToPostThread() {
        openRoom("Клуб · Компьютеры", "Проверь режим SATA в BIOS")
        // A channel takes no posts from masters, only comments under a post.
        assertTrue(shows("Комментировать можно под постами"))
        node("Прокомментировать").performClick()
        until { shows("Обсуждение") && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        type("Спасибо, помогло")
        until { messages().any { it["message"] == "Спасибо, помогло" } }
        // The comment is stored as a reply to the post, id 9 in the stub's seed.
        assertEquals(9, message("Спасибо, помогло")["reply_to"])
        until { shows("Спасибо, помогло") }
        compose.onNode(hasContentDescription("Назад")).performClick()
        until { shows("1 комментарий") && !shows("Обсуждение") }
    }

    @Test fun assistantButtonAnswersAttendanceWithLateMinutes() {
        synchronized(backend.lock) {
            // A null sender with assistant meta: two buttons, the late one with the danger tone.
            backend.api.postMessage(backend.api.room(1, "MASTER:7"), null, "Заказ №5102: успеваете к клиенту?", meta = obj(
                "assistant" to obj("kind" to "attendance", "order_id" to 102, "buttons" to listOf(
                    obj("id" to "yes", "title" to "Успеваю"), obj("id" to "late", "title" to "Опоздаю", "tone" to "danger")))))
        }
        openRoom("Заказ №5102: успеваете", "Заказ №5102: успеваете")
        node("Опоздаю").performClick()
        until { shows("На сколько опоздаете?") }
        node("20 минут").performClick()
        until { shows("Ваш ответ: Опоздаю · 20 мин") }
        // The answer is stored on order 102 as attendance; pairing answer with minutes checks both
        // at once.
        val answer = synchronized(backend.lock) { backend.db.objs("orders").first { it["id"] == 102 }["attendance"] as Obj }
        assertEquals("late" to 20, answer["answer"] to answer["minutes"])
        // The dispatcher's note about the answer comes back over the socket.
        until { shows("ответил «late» (опоздание 20 мин)") }
    }

    @Test fun earlierMessagesLoadAroundTheOldestShown() {
        synchronized(backend.lock) {
            // Room 90 is written straight into the stub's db with both users as members, then
            // filled with 130 messages numbered from 1.
            val room = obj("id" to 90, "name" to "Мастера", "club" to obj("kind" to "chat", "title" to "Мастера"),
                "members" to mutableListOf<Any?>("MASTER:7", "MANAGER:2"))
            backend.db.objs("rooms") += room
            repeat(130) { backend.api.postMessage(room, backend.user("MANAGER:2"), "Строка ${it + 1}.") }
        }
        openRoom("Строка 130.", "Строка 130.")
        // The message list is taken as the last node that has a scroll-to-index action.
        val list = compose.onAllNodes(hasScrollToIndexAction()).let { it[it.fetchSemanticsNodes().size - 1] }
        // One page of 100 is shown: message 31 is the oldest, 30 waits behind the button.
        list.performScrollToIndex(0)
        until { shows("Загрузить более ранние сообщения") && shows("Строка 31.") }
        assertFalse(shows("Строка 30."))
        node("Загрузить более ранние сообщения").performClick()
        // All 130 fit the next page: the button goes and the first message is at the top.
        until { !shows("Загрузить более ранние сообщения") }
        list.performScrollToIndex(0)
        until { shows("Строка 1.") }
    }

    @Test fun socketReconnectsAfterServerCloses() {
        openRoom("Анна Смирнова · менеджер")
        backend.sockets.closeAll()
        until { shows("соединение…") }
        // Recovery needs both the socket online on the stub again and the connection banner gone.
        until { backend.sockets.online("MASTER:7") && !shows("соединение…") }
        val manager = Peer(2)
        // A fresh peer's message reaching the screen shows the reconnected socket receives events
        // again.
        manager.send("NEW_MESSAGE", "Вы снова на связи")
        until { shows("Вы снова на связи") }
        manager.close()
    }

    @Test fun listErrorShowsRetryAndEdgeSwipeLeavesRoom() {
        val failing = Route("GET", Regex("/chat/room"), true) { throw HttpError(500, "Сбой") }
        // The failing route is inserted at index 0, ahead of the stub's other routes, and offers
        // are cleared so no offer card covers the tab bar.
        synchronized(backend.lock) { backend.routes.add(0, failing); backend.db.objs("offers").clear() }
        signIn("master@example.com", "master123")
        app = launch()
        until { shows("Главная") }
        compose.onNodeWithText("Диспетчерская").performClick()
        until { shows("Не удалось загрузить чат") }
        // Removing the route before the retry lets the next load reach the stub's own handler.
        synchronized(backend.lock) { backend.routes.remove(failing) }
        node("Повторить").performClick()
        until { shows("Написать лично администратору") }

        node("Анна Смирнова · менеджер").performClick()
        until { shows("загляните завтра в офис") }
        // A swipe from the left edge closes the room.
        compose.onAllNodes(isRoot())[0].performTouchInput { swipe(Offset(5f, centerY), Offset(width * 0.8f, centerY), 300) }
        // The swipe runs along the vertical center from 5 px in to 80% of the width; the room list
        // reappearing shows the room closed.
        until { shows("Написать лично администратору") }
    }
}
