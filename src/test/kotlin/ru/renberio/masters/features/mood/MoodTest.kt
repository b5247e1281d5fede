/*
 * Tests the mood strip on the chat list against backend.db "mood". MoodBase reloads the seed's
 * mood stories before each test and clears master 7's mood_block and all offers. openStrip signs
 * in master 7 and opens the chat tab. It waits until MoodStore.feed lists the same story ids with
 * the same seen flags as the backend, then stops the Compose clock so that only settle() advances
 * it. MoodTest covers rings, viewing, reactions, the viewer list, deleting and posting.
 * MoodPollTest adds a story after opening and checks that it shows up only after the later
 * refresh.
 */
package ru.renberio.masters.features.mood

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.ui.design.MasterToast
import kotlinx.serialization.json.Json
import org.junit.Before
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.StubBackend
import ru.renberio.masters.stub.fromJson
import ru.renberio.masters.stub.list
import ru.renberio.masters.stub.obj
import ru.renberio.masters.stub.objs
import java.io.ByteArrayOutputStream
import java.io.File

/** The mood strip's tests: the stub's mood stories reset, and the chat list open. */
abstract class MoodBase : AppTest() {
    protected fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs the block under backend.lock and returns its value; every backend read or write in
     * these tests goes through it.
     */
    protected fun <T> stub(block: () -> T): T = synchronized(backend.lock) { block() }
    /**
     * Null when no story has that id, which is how deletion is detected.
     */
    protected fun story(id: Int): Obj? = stub { backend.db.objs("mood").firstOrNull { it["id"] == id } }
    /**
     * Viewers are keyed by user key; the result is null if the story is gone or that user has not
     * viewed it.
     */
    protected fun viewerOf(id: Int, who: String = "MASTER:7"): Obj? = stub { story(id)?.obj("viewers")?.get(who) as Obj? }

    protected lateinit var activity: Activity

    /** Tests of one class share the stub: each starts from the seed's mood stories, no posting block and no dispatch offer over the tabs. */
    @Before fun seedMood() {
        // Re-reads the seed file on every call, so the reset does not depend on what earlier tests
        // did to backend.db.
        val seed = fromJson(Json.parseToJsonElement(File(StubBackend.SEED_PATH).readText())) as Obj
        stub { backend.db["mood"] = seed["mood"]; me().remove("mood_block"); backend.db.objs("offers").clear() }
    }

    /**
     * Not locked by itself; callers wrap it in stub. first throws if user 7 is missing.
     */
    protected fun me(): Obj = backend.db.list("users").map { it as Obj }.first { it["id"] == 7 }

    protected fun openStrip() {
        signIn("master@example.com", "master123")
        activity = launch().get()
        waitFor { shows("Диспетчерская") }
        settle(1500) // the tab bar slides in once the balance gate has loaded
        // The Role.Tab matcher picks the tab itself rather than another node showing the same
        // word.
        compose.onNode(hasText("Диспетчерская") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        // MoodStore outlives a test: wait for the strip's own refresh to match the stub.
        val expected = stub { backend.db.objs("mood").map { it["id"] to ("MASTER:7" in it.obj("viewers")) }.toSet() }
        waitFor { MoodStore.feed?.authors?.flatMap { a -> a.stories.map { it.id to it.seen } }?.toSet() == expected }
        waitFor { shows("НАСТРОЕНИЕ МАСТЕРОВ") }
        settle(1500) // a stale feed may already match: let the strip's own request land
        // Viewer stories move on every 5 s of frame time: let only settle() move the clock.
        compose.mainClock.autoAdvance = false
    }
}

/** The mood strip on the chat list against the stub: rings, viewer, reactions, viewers, delete and posting. */
class MoodTest : MoodBase() {
    @Test fun stripShowsTheStubAuthorsWithUnseenRings() {
        openStrip()
        val feed = MoodStore.feed!!
        // Own author first, then the others.
        assertEquals(listOf("MASTER:7", "MANAGER:2", "MASTER:9"), feed.authors.map { it.key })
        // In the seed, every story by another author is unseen by master 7.
        assertTrue(feed.authors.filter { !it.mine }.all { it.hasUnseen })
        assertTrue(shows("Моя история"))
        // Authors show without their city; a live own story still lets a long press start another.
        assertTrue(shows(feed.authors[1].name) && shows(feed.authors[2].shortName) && !shows(feed.authors[2].name))
        compose.onNodeWithText("Моя история").performTouchInput { longClick() }
        waitFor { shows("ТЕКСТ") }
    }

    @Test fun openingAStoryMarksItSeenAndMovesToTheNextAuthor() {
        openStrip()
        // authors[1] is the first author other than master 7.
        compose.onNodeWithText(MoodStore.feed!!.authors[1].name).performClick()
        waitFor { shows("Всем хорошей смены!") }
        waitFor { viewerOf(2) != null }
        waitFor { shows("Закончил сложный ремонт!") }
        waitFor { viewerOf(1) != null }
        // After both authors' stories are viewed, no other author's ring is unseen.
        assertFalse(MoodStore.feed!!.authors.any { !it.mine && it.hasUnseen })
        // After the last author the viewer closes.
        waitFor { !shows("Закончил сложный ремонт!") }
    }

    @Test fun aReactionReachesTheStub() {
        openStrip()
        compose.onNodeWithText(MoodStore.feed!!.authors[1].name).performClick()
        waitFor { shows("Всем хорошей смены!") }
        compose.onNodeWithText("🔥").performClick()
        // Waits until the reaction is stored on master 7's viewer record of story 2.
        waitFor { viewerOf(2)?.get("reaction") == "🔥" }
        assertEquals("🔥", MoodStore.feed!!.authors[1].stories[0].reaction)
    }

    @Test fun ownStoryListsItsViewers() {
        openStrip()
        compose.onNodeWithText("Моя история").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shows("Утро мастера") }
        compose.onNodeWithContentDescription("Зрители").performClick()
        waitFor { shows("Просмотры: 2") }
        assertTrue(shows("Дмитрий Ковалёв"))
    }

    @Test fun ownStoryCanBeDeleted() {
        openStrip()
        compose.onNodeWithText("Моя история").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shows("Утро мастера") }
        compose.onNodeWithContentDescription("Удалить историю").performClick()
        settle(300)
        // The dialog's «Удалить», not the button's word under 🗑.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        waitFor { story(3) == null }
        waitFor { !shows("Утро мастера") }
        assertTrue(MoodStore.feed!!.authors.none { it.mine })
    }

    @Test fun galleryPhotoIsPostedWithProgressAndShowsOnOwnTile() {
        // With no own story, a tap on the own tile opens the creator instead of the viewer.
        stub { backend.db.objs("mood").removeAll { it["author"] == "MASTER:7" } }
        // Camera permission is granted, yet the creator still reports that no camera is available.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        openStrip()
        assertTrue(MoodStore.feed!!.authors.none { it.mine })
        compose.onNodeWithText("Моя история").performClick()
        waitFor { shows("ФОТО") }
        // No camera here: the creator says so and the gallery stays.
        waitFor { MasterToast.text == "Камера недоступна" }

        val photo = Uri.parse("content://com.example.gallery/photo/42")
        // Encodes a 64×48 solid blue bitmap as JPEG at quality 90 and registers it on the
        // activity's resolver under a gallery URI.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStream(photo, jpeg.inputStream())
        compose.onNodeWithContentDescription("Галерея").performClick()
        settle(300)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor { shows("Опубликовать") }
        compose.onNodeWithContentDescription("Подпись").performTextInput("Новый объект")
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor { MasterToast.text == "История опубликована" }
        val posted = stub { backend.db.objs("mood").single { it["author"] == "MASTER:7" } }
        assertEquals("photo", posted["kind"])
        assertEquals("Новый объект", posted["caption"])
        // backend.media is keyed by the posted url; the pair's second part must hold non-empty
        // bytes, and getValue throws if the url is absent.
        assertTrue(stub { backend.media.getValue(posted["url"].toString()).second.isNotEmpty() })
        // The own tile must hold exactly one story, with the id the backend gave the post.
        assertEquals(posted["id"], MoodStore.feed!!.authors.single { it.mine }.stories.single().id)

        compose.onNodeWithText("Моя история").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shows("Новый объект") }
    }

    @Test fun textStoryNeedsTextAndBlockedPostingOnlyToasts() {
        stub { backend.db.objs("mood").removeAll { it["author"] == "MASTER:7" } }
        openStrip()
        compose.onNodeWithText("Моя история").performClick()
        waitFor { shows("ТЕКСТ") }
        compose.onNodeWithText("ТЕКСТ").performClick()
        waitFor { shows("Как настроение?") }
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor { MasterToast.text == "Напишите текст истории" }
        compose.onNodeWithContentDescription("Текст истории").performTextInput("Отличный день")
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor { MasterToast.text == "История опубликована" }
        assertEquals("text", stub { backend.db.objs("mood").single { it["author"] == "MASTER:7" }["kind"] })

        stub {
            backend.db.objs("mood").removeAll { it["author"] == "MASTER:7" }
            // Blocks posting for good, with master 7's own story removed so that a tap on the tile
            // goes to posting.
            me().obj("mood_block")["forever"] = true
        }
        // Refreshes MoodStore directly, so the strip sees the block without waiting for its own
        // poll while the clock is held.
        kotlinx.coroutines.runBlocking { MoodStore.refresh() }
        settle(500)
        compose.onNodeWithText("Моя история").performClick()
        settle(300)
        // The tap only raises a toast, and the creator's text option never appears.
        assertTrue(MasterToast.text != null && !shows("ТЕКСТ"))
    }
}

/** A minute on the chat list lets the stub dispatch offers (whose overlay outlives a test): its own JVM. */
class MoodPollTest : MoodBase() {
    /**
     * Since autoAdvance is off, settle(30_000) moves frame time by 30 s. The story added after
     * opening must still be missing then, and must appear within a further 40_000 wait.
     */
    @Test fun stripAsksTheStubAgainEveryMinute() {
        openStrip()
        stub {
            // ROOT:1 has no earlier story. Empty viewers make the story unseen, and expires_at is
            // 24 h ahead so it stays live through the test.
            backend.db.objs("mood") += obj("id" to 900, "author" to "ROOT:1", "kind" to "text", "caption" to "Планёрка в 9:00",
                "created_at" to java.time.OffsetDateTime.now().toString(),
                "expires_at" to java.time.OffsetDateTime.now().plusHours(24).toString(), "viewers" to linkedMapOf<String, Any?>())
        }
        settle(30_000)
        assertTrue(MoodStore.feed!!.authors.none { it.key == "ROOT:1" })
        waitFor(40_000) { MoodStore.feed!!.authors.any { it.key == "ROOT:1" && it.hasUnseen } }
    }
}
