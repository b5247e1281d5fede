package ru.renberio.masters.features.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore

/**
 * While mounted, registers the notification permission launcher as
 * [PushFeature]'s permission requester, and on first composition asks
 * for the permission if it is still undetermined.
 */
@Composable
fun PushPermissionPrompt() {
    // Holds the result awaited by the request currently in flight, if any.
    val holder = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        holder[0]?.complete(granted)
        // Cleared so a later request does not try to complete a deferred that is already finished.
        holder[0] = null
    }

    DisposableEffect(launcher) {
        val requester: suspend () -> Boolean = {
            val deferred = CompletableDeferred<Boolean>()

            // A newer request supersedes the pending one.
            holder[0]?.complete(false)
            holder[0] = deferred

            runCatching {
                // If the launch throws, the deferred completes with false, so await below does not
                // hang.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }.onFailure {
                deferred.complete(false)
            }

            deferred.await()
        }

        PushFeature.permissionRequester = requester

        onDispose {
            // Cleared only if this requester is still registered, so a newer registration made by
            // another mounted prompt stays in place.
            if (PushFeature.permissionRequester === requester) {
                PushFeature.permissionRequester = null
            }
        }
    }

    // Runs once each time this prompt enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        PushFeature.askIfUndeterminedThenResync()
    }
}

/**
 * Push for the masters app: on-demand permission, FCM token (re)fetch and
 * upload, notification channel.
 */
object PushFeature {

    private const val PREFS = "masters_push"
    private const val ASKED_KEY = "notifications_asked"
    const val CHANNEL_ID = "masters_chat_orders"

    // Push types of the dispatch family.
    val offerPushTypes = setOf("dispatch_offer", "dispatch_wakeup", "dispatch_offer_cancel")

    /** Signal to refetch offers. */
    private val _offerRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val offerRefresh: SharedFlow<Unit> = _offerRefresh

    private var installed = false
    private var appContext: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The injected permission launcher (suspends until the result). */
    internal var permissionRequester: (suspend () -> Boolean)? = null

    /**
     * Creates the notification channel (HIGH importance) and resyncs the token
     * every time the session becomes logged in.
     */
    fun install(context: Context) {
        // Only the first call takes effect, so later calls neither replace appContext nor start a
        // second collector.
        if (installed) return
        installed = true
        appContext = context.applicationContext
        val app = context.applicationContext
        ensureChannel(app)
        scope.launch {
            // This collector runs for the life of the scope, and every LoggedIn value triggers a
            // fresh token upload.
            Session.state.collect { state ->
                if (state is Session.State.LoggedIn) {
                    resyncIfGranted()
                }
            }
        }
    }

    /** Emits a signal to refetch offers. */
    internal fun emitOfferRefresh() {
        // tryEmit never suspends. With no collector the signal is lost, and if more than 4 signals
        // are pending for a slow collector, the extras are dropped.
        _offerRefresh.tryEmit(Unit)
    }

    /** The platform permission state without a prompt. */
    fun permissionState(context: Context): PushPermissionState {
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= 33) {
            return when {
                ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED -> PushPermissionState.GRANTED
                // On SDK 33+, a permission that is not granted counts as DENIED only after a
                // prompt was made from here. Before that it is NOT_DETERMINED.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(ASKED_KEY, false) -> PushPermissionState.DENIED
                else -> PushPermissionState.NOT_DETERMINED
            }
        }
        // Below SDK 33 there is no runtime permission, so the app-level notification toggle
        // decides, and NOT_DETERMINED never occurs.
        return if (NotificationManagerCompat.from(app).areNotificationsEnabled()) {
            PushPermissionState.GRANTED
        } else {
            PushPermissionState.DENIED
        }
    }

    /**
     * The ONLY path to the prompt (on-demand). An already-granted permission — no prompt, just a
     * resync. SDK < 33 has no prompt.
     */
    suspend fun requestPermission(): Boolean {
        // Before install there is no context, so this returns false without prompting.
        val app = appContext ?: return false
        if (permissionState(app) == PushPermissionState.GRANTED) {
            resyncIfGranted()
            return true
        }
        if (Build.VERSION.SDK_INT < 33) return false
        val requester = permissionRequester ?: return false
        // The flag is written before the prompt, so a refusal later reads as DENIED and
        // askIfUndeterminedThenResync never prompts a second time.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(ASKED_KEY, true).apply()
        val granted = requester()
        if (granted) resyncIfGranted()
        return granted
    }

    /** (Re-)fetch the FCM token and save it if granted (idempotent). */
    suspend fun resyncIfGranted() {
        val app = appContext ?: return
        if (permissionState(app) != PushPermissionState.GRANTED) return
        // getToken on uninitialized Firebase throws — skip, don't crash.
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
            ?: return
        postDeviceToken(token)
    }

    /**
     * A permission not yet requested -> ask once, then resync (a no-op when the permission
     * was refused).
     */
    suspend fun askIfUndeterminedThenResync() {
        val app = appContext ?: return
        if (permissionState(app) == PushPermissionState.NOT_DETERMINED) {
            requestPermission() // an already-granted permission short-circuits with a resync
        }
        resyncIfGranted()
    }

    internal fun postDeviceToken(token: String) {
        // Only in a session.
        if (TokenStore.access == null) return
        scope.launch {
            // Best-effort: failures are ignored.
            // device_token + features (defaults to "call_data").
            runCatching {
                val body = Api.encode(Body.serializer(), Body(token))
                Api.rawRequest("/masters/profile/", "POST", body, false, 30L)
            }
        }
    }

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so its name and importance stay as first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Чат и заказы", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    @Serializable
    private data class Body(
        @SerialName("device_token") val deviceToken: String,
        val features: List<String> = listOf("call_data"),
    )
}
