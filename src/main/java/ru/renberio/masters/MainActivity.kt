/*
 * Starts the app: it sets up the splash screen and transparent edge-to-edge bars, initializes the
 * shared singletons, then shows MastersRoot. Push taps reach consumePush either through the launch
 * intent on a cold start or through onNewIntent on a warm start. consumePush hands special calls
 * to SpecialCallNotifier and other routable extras to PendingNavigation.
 */
package ru.renberio.masters

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.appScope
import ru.renberio.masters.features.chat.AttendanceAnswers
import ru.renberio.masters.features.conference.SpecialCallNotifier
import ru.renberio.masters.ui.shell.FeatureLinks

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the AndroidX splash API
        // requires.
        installSplashScreen()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        ApiConfig.init(applicationContext)
        // The origin probe makes network requests, so it runs on IO in appScope rather than
        // blocking onCreate; init above must run first so the saved origin is restored before
        // pickOnStart compares it with the primary.
        appScope.launch(Dispatchers.IO) { ApiConfig.pickOnStart() }
        TokenStore.init(applicationContext)
        AppTheme.load(applicationContext)
        Session.bootstrap()
        FeatureLinks.install(applicationContext)
        AttendanceAnswers.init(applicationContext)
        // Cold-start push tap: the notification extras arrive as the launch
        // intent. Feed them to PendingNavigation.
        if (savedInstanceState == null) consumePush(intent)
        setContent { MastersRoot() }
    }

    /** A special-call intent goes to SpecialCallNotifier; any other push with
     *  routing extras goes to PendingNavigation. Shared with onNewIntent. */
    private fun consumePush(intent: Intent) {
        if (SpecialCallNotifier.handleIntent(this, intent)) return
        val bundle = intent.extras ?: return
        // Every extra is turned into a string, and a null value becomes "".
        val data = bundle.keySet().associateWith { bundle.get(it)?.toString() ?: "" }
        // Only intents with one of these keys count as push taps; a plain launcher intent is
        // ignored.
        if ("type" in data || "room_id" in data || "open_route" in data) {
            PendingNavigation.handlePushTap(data)
        }
    }

    // Warm-start push tap.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumePush(intent)
    }
}
