package ru.renberio.masters

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.stub.StubBackend
import java.time.Duration

/**
 * Base of the tests that run the app: the stub backend (one per test JVM, since surefire forks one per class),
 * started before the app first reads its origins, and MainActivity launched as the host would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    companion object {
        /** Origins the app is pointed at, given the stub's own; a test class may override before first use. */
        var originsOf: (String) -> String = { it }
        val backend: StubBackend by lazy {
            StubBackend().also { System.setProperty("masters.origins", originsOf(it.start())) }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Before fun pointAppAtBackend() { backend }

    /** Signs in through the app's own Session.login, as a previous run would have left the tokens. */
    fun signIn(email: String, password: String) {
        TokenStore.init(ApplicationProvider.getApplicationContext())
        runBlocking { Session.login(email, password) }
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    /** Lets the main looper and the app's network calls run for [millis] of app time. */
    fun settle(millis: Long = 3000) = repeat((millis / 100).toInt()) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    /** Waits (in app time) until [condition] holds; fails after [millis]. */
    fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
        var left = millis
        while (!condition()) {
            check(left > 0) { "condition not met in $millis ms" }
            settle(100); left -= 100
        }
    }
}
