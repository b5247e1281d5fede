package ru.renberio.masters.features.profile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.renberio.masters.AppTest
import ru.renberio.masters.MainActivity
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.stub.Obj
import ru.renberio.masters.stub.objs
import java.io.File

/** The seeded master on the Profile tab, and the taps, typing and photo picks the profile tests share. */
abstract class ProfileSteps : AppTest() {
    lateinit var controller: ActivityController<MainActivity>
    val master: Obj get() = backend.user("MASTER:7")!!

    /** Signs the master in and opens the Profile tab (the stub's pending dispatch offers are dropped: their card covers the tabs). */
    fun openProfile(loaded: Boolean = true, signedIn: () -> Unit = {}) {
        synchronized(backend.lock) { backend.db.objs("offers").clear() }
        signIn("master@example.com", "master123")
        signedIn()
        controller = launch()
        PendingNavigation.requestNavigation(Tab.Profile)
        waitFor { MasterContext.backTab == Tab.Profile }
        if (loaded) waitFor { shows("Иван Петров") }
    }

    fun <T> stub(change: () -> T): T = synchronized(backend.lock) { change() }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The last node showing [text]: sheets and the Profile tab come after the Home tab in the tree. */
    fun node(text: String): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }

    fun tap(text: String, wait: Long = 1500) {
        node(text).performSemanticsAction(SemanticsActions.OnClick)
        settle(wait)
    }

    /** Replaces the text of the [fromEnd]-th text field from the end of the tree. */
    fun type(text: String, fromEnd: Int = 1) {
        val field = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - fromEnd] }
        field.performTextClearance()
        field.performTextInput(text)
    }

    /** Answers the photo picker the app has just started with [count] small JPEGs, as the gallery would. */
    fun pickPhoto(count: Int = 1) {
        val uris = (1..count).map { i ->
            val file = File(controller.get().cacheDir, "picked$i.jpg")
            file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Uri.fromFile(file)
        }
        val result = Intent().setData(uris[0])
        if (count > 1) result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val activity = shadowOf(controller.get())
        val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.type == "image/*" }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, result)
        settle(1500)
    }
}
