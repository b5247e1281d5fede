/*
 * Covers the Profile tab's keys, documents and learning pages through the ProfileSteps helpers,
 * reading and writing the stub's tables inside stub {} so each access holds the backend lock. Key
 * tests set the key balance first and compare purchase counts before and after a buy; document
 * tests follow the intents the app starts and the files it writes under filesDir/docs; learning
 * tests check the per-lesson progress record. The last test calls loadLesson directly with plain
 * state holders instead of going through the screen.
 */
package ru.renberio.masters.features.profile

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs
import java.io.File

/** The Profile tab's pages against the stub: keys, documents and learning. */
class ProfilePagesTest : ProfileSteps() {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Balances are keyed by user, here MASTER:7, the seeded master.
     */
    private fun keyBalance(value: Double) = stub { backend.db.obj("keyshop").obj("balances")["MASTER:7"] = value }
    private fun purchases() = stub { backend.db.obj("keyshop").objs("purchases").filter { it["user"] == "MASTER:7" } }
    private fun progress(lesson: Int): Obj = stub { backend.db.obj("learn_progress").obj("MASTER:7").obj("$lesson") }
    private fun tapFirst(text: String) = compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Pulls started intents one by one, skipping others, until a view or chooser turns up; once
     * the queue is empty the sequence ends and first() throws.
     */
    private fun started(): Intent = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.action == Intent.ACTION_VIEW || it.action == Intent.ACTION_CHOOSER }

    @Test fun keysAreBoughtAndListedAsMine() {
        keyBalance(120.0)
        openProfile()
        tap("Ключи")
        waitFor { shows("Баланс: 120 Br") && shows("№A-5101") }
        val before = purchases().size
        tapFirst("Купить")
        waitFor { shows("W11P-STUB-0001") }
        assertEquals(before + 1, purchases().size)
        // Balance 120 drops to 75, so the first key costs 45.
        assertEquals(75.0, stub { backend.db.obj("keyshop").obj("balances")["MASTER:7"] as Double }, 0.0)
        // Tapping the key copies it; wait 0 means no settle before the toast is read.
        tap("W11P-STUB-0001", 0)
        assertEquals("Ключ скопирован", MasterToast.text)
        assertEquals("W11P-STUB-0001", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("Назад")
        waitFor { shows("Баланс: 75 Br") }
    }

    @Test fun keyBuyOverTheLimitShowsServerMessage() {
        // A negative balance makes the stub refuse the buy with its own message, which the app
        // shows as a toast.
        keyBalance(-40.0)
        openProfile()
        tap("Ключи")
        waitFor { shows("Windows 11 Pro") }
        val before = purchases().size
        tapFirst("Купить")
        waitFor { MasterToast.text == "Недостаточно средств на балансе ключей" }
        assertEquals(before, purchases().size)
        assertTrue(shows("ДЛЯ ЗАКАЗА"))
        // The balance goes back to 120 so later tests start from a positive one.
        keyBalance(120.0)
    }

    @Test fun documentsDownloadOpenShareAndPrint() {
        openProfile()
        tap("Документы")
        waitFor { shows("Договор оферты") && shows("Прайс-лист на услуги") && shows("Акт выполненных работ") }
        tap("Читать")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The PDF is shared through the app's FileProvider authority, not as a bare file URI.
        assertEquals("ru.renberio.masters.fileprovider", view.data!!.authority)
        val offer = File(app.filesDir, "docs/offer.pdf")
        assertTrue(offer.readText().startsWith("%PDF"))
        assertTrue(view.data!!.path!!.endsWith("/offer.pdf"))
        tap("Скачать PDF")
        // Скачать PDF starts a chooser wrapping ACTION_SEND whose stream is the same URI as the
        // view.
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        tapFirst("Распечатать")
        waitFor { File(app.filesDir, "docs/price.pdf").exists() }
        // Removing the act from the stub's media makes its download fail; the removed value is
        // kept and put back at the end.
        val act = stub { backend.media.remove("/media/docs/act.pdf")!! }
        tap("Распечатать", 0)
        waitFor { MasterToast.text == "Не удалось загрузить документ" }
        // A failed download leaves no partial file behind.
        assertFalse(File(app.filesDir, "docs/act.pdf").exists())
        stub { backend.media["/media/docs/act.pdf"] = act }
    }

    @Test fun lessonMarkedWatchedAndHomeworkSent() {
        openProfile()
        tap("Обучение")
        tap("Блок питания")
        waitFor { shows("Сдать задание") }
        tap("Я посмотрел урок")
        // The lesson has a quiz: it opens once the lesson is marked.
        waitFor { progress(12)["watched"] == true && shows("Какое напряжение у дежурки ATX?") }
        tap("Закрыть")
        tap("Сдать задание")
        tap("Отправить")
        // Sending with no text records nothing.
        assertNull(progress(12)["hw"])
        type("Меряю дежурку 5 В на фиолетовом проводе, затем проверяю блок под нагрузкой.")
        tap("Добавить фото")
        pickPhoto(7)
        // Seven photos are picked but the sheet lists six, and six files reach the stub.
        assertTrue(shows("6 шт."))
        tap("Отправить", 0)
        waitFor { MasterToast.text?.startsWith("Отправлено на проверку") == true }
        assertEquals("passed", progress(12)["hw"])
        assertEquals(6, (progress(12)["hw_files"] as List<*>).size)
        waitFor { shows("ДЗ зачтено") }
    }

    @Test fun quizFailsThenPasses() {
        openProfile()
        tap("Обучение")
        tap("Блок питания")
        tap("Пройти тест")
        tap("3.3 В")
        tap("Проверить")
        // One question, wrong answer: 0 of 1 is 0%, below the required 100%.
        waitFor { shows("Тест не пройден: 0 из 1 (0%)") && shows("Нужно не меньше 100%") }
        tap("Ещё раз")
        tap("5 В")
        tap("Проверить")
        waitFor { shows("Тест пройден: 1 из 1 (100%)") }
        assertEquals(true, progress(12)["quiz_passed"])
    }

    @Test fun courseRequestGoesPending() {
        openProfile()
        tap("Обучение")
        waitFor { shows("ЗАПИСАТЬСЯ НА КУРС") }
        tap("Стиральные машины")
        tap("Отправить заявку")
        waitFor { shows("На рассмотрении: Стиральные машины") }
        assertFalse(shows("ЗАПИСАТЬСЯ НА КУРС"))
        val request = stub { backend.db.obj("learn").obj("enrollments").obj("MASTER:7").obj("request") }
        assertEquals("PENDING", request["status"])
        // The chosen course is sent as its code, wash, and the request waits as PENDING.
        assertEquals(listOf("wash"), request["courses"])
    }

    /** The lesson's video player, outside the UI: the test rule resumes LaunchedEffects off the main thread, which ExoPlayer refuses. */
    @Test fun lessonLoadPreparesItsVideoOnceAndALockedLessonShowsTheError() {
        // The master is signed in before loadLesson runs, with no activity launched.
        signIn("master@example.com", "master123")
        val lesson = mutableStateOf<LearnLesson?>(null)
        val error = mutableStateOf<String?>(null)
        val player = mutableStateOf<ExoPlayer?>(null)
        runBlocking { loadLesson(12, app, lesson, error, player) }
        assertEquals("Блок питания", lesson.value?.title)
        assertNull(error.value)
        val prepared = player.value!!
        // The player is prepared with the lesson's video from the stub's media.
        assertEquals("${backend.origin}/media/learn/12.mp4", prepared.currentMediaItem?.localConfiguration?.uri.toString())
        runBlocking { loadLesson(12, app, lesson, error, player) }
        // Loading the same lesson again keeps the same player instance rather than preparing a new
        // one.
        assertSame(prepared, player.value)
        runBlocking { loadLesson(31, app, lesson, error, player) }
        // Lesson 31 is closed: the error is set and the previously loaded lesson stays in place.
        assertEquals("Урок пока закрыт", error.value)
        assertEquals("Блок питания", lesson.value?.title)
        // The player is released by hand since no screen owns it.
        prepared.release()
    }
}
