package ru.renberio.masters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.stub.StubBackend
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The README's start command, not a test: starts the stub backend, launches MainActivity under Robolectric (the
 * host here) pointed at it, saves a PNG of the screen it reaches (target/screen.png) and prints the texts on it.
 * Args: [email password] to sign in first through Session.login, then [tab] to open one (Home, Orders, Chat, ...).
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val backend = StubBackend()
        System.setProperty("masters.origins", backend.start())
        // The run below happens in Robolectric's sandbox class loader: the args reach it as a property.
        System.setProperty("masters.launch.args", args.joinToString("\n"))
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { println(it.trace) }
        backend.shutdown()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    class Run {
        @Test
        fun launch() {
            val a = System.getProperty("masters.launch.args").orEmpty().split("\n").filter { it.isNotEmpty() }
            if (a.size >= 2) {
                TokenStore.init(ApplicationProvider.getApplicationContext())
                runBlocking { Session.login(a[0], a[1]) }
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle()
            a.getOrNull(2)?.let { tab ->
                ru.renberio.masters.core.state.PendingNavigation.requestNavigation(
                    ru.renberio.masters.core.state.Tab.valueOf(tab),
                )
                settle()
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png").apply { parentFile.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${out.absolutePath}; texts on it:")
            texts(root).forEach { println("  $it") }
        }

        /** Lets the main looper and the app's network calls run for a few seconds of app time. */
        private fun settle() = repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
        }

        private fun texts(view: View): List<String> = when {
            view is RootForTest -> collect(view.semanticsOwner.unmergedRootSemanticsNode)
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun collect(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                node.children.flatMap { collect(it) }
    }
}
