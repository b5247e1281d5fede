package ru.renberio.masters.features.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore

/**
 * Global call lifecycle: ringing surface (overlay vs heads-up), ringback tone,
 * notification dismissal and the ongoing-call foreground service.
 */
object CallsFeature {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; Main.immediate runs
     * the collectors on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var installed = false
    private var appContext: Context? = null
    private var visibleScreens = 0

    val isUiVisible: Boolean get() = visibleScreens > 0

    fun install(context: Context) {
        // Every entry point calls install, so repeat calls must be no-ops.
        if (installed) return
        installed = true
        val app = context.applicationContext
        appContext = app

        // Initialize the token store if nothing has been loaded yet.
        if (TokenStore.getAccess() == null && TokenStore.getRefresh() == null) {
            ApiConfig.init(app)
            TokenStore.init(app)
        }

        // Ensure the auth state is populated.
        if (Session.state.value is Session.State.Loading) {
            Session.bootstrap()
        }

        CallAudio.init(app)
        IncomingCallNotifier.ensureChannel(app)
        CallEngine.attach(app)
        CallEngine.onStatusChange = { status -> onStatus(status) }

        // Keep the signalling socket connected while a non-staff user is logged in.
        scope.launch {
            Session.state.collect { state ->
                if (state is Session.State.LoggedIn) {
                    if (Session.isStaff()) CallSignalSocketClient.disconnect()
                    else CallSignalSocketClient.connect()
                } else {
                    CallSignalSocketClient.disconnect()
                }
            }
        }
    }

    /** Incoming call entry point from a push. */
    fun onIncomingPush(context: Context, callId: String?, fromName: String?) {
        install(context)
        val engine = CallEngine
        // Drops a repeated push for the call already in progress; two null ids also count as a
        // match.
        if (engine.status != CallStatus.IDLE && engine.currentCallId.equals(callId, ignoreCase = true)) return

        if (!isUiVisible) {
            // App not on-screen → surface a native heads-up notification.
            IncomingCallNotifier.show(context.applicationContext, callId, fromName)
        }
        if (TokenStore.getAccess() != null) CallSignalSocketClient.connect()
    }

    /** Caller-cancelled ring from a push. */
    fun onCallEndPush(context: Context, callId: String?) {
        install(context)
        IncomingCallNotifier.cancel(context.applicationContext, callId)
        // Publish the ended id so an open call screen can dismiss itself.
        callId?.let { IncomingCallBridge.endedCallId = it }
    }

    private var lastCallId: String? = null

    /** Reacts to every call-status transition. */
    private fun onStatus(status: CallStatus) {
        val ctx = appContext ?: return
        val engine = CallEngine
        when (status) {
            CallStatus.INCOMING -> {
                // Remember the id so later states cancel the same notification, even if the
                // engine's id changes.
                lastCallId = engine.currentCallId
                // Use a native heads-up notification only when the app UI is not visible.
                val shownCallId = IncomingCallNotifier.currentCallId
                // Skips ringing when a push already showed this call's notification, which would
                // otherwise give a double alert.
                if (shownCallId == null || !shownCallId.equals(engine.currentCallId, ignoreCase = true)) {
                    if (isUiVisible) {
                        CallAudio.startRinging()
                    } else {
                        IncomingCallNotifier.show(ctx, engine.currentCallId, engine.peer?.name)
                    }
                }
                IncomingCallBridge.onIncoming()
            }
            CallStatus.OUTGOING -> {
                lastCallId = engine.currentCallId
                CallAudio.startRingback()
                startServiceIfAllowed(ctx)
            }
            CallStatus.CONNECTING, CallStatus.IN_CALL -> {
                CallAudio.stopRinging()
                IncomingCallNotifier.cancel(ctx, lastCallId)
                startServiceIfAllowed(ctx)
            }
            CallStatus.IDLE -> {
                CallAudio.stopRinging()
                IncomingCallNotifier.cancel(ctx, lastCallId)
                // Cleared so the next call never cancels this call's notification.
                lastCallId = null
                CallService.stop(ctx)
            }
        }
    }

    /** Starts the ongoing-call service only when microphone permission is granted. */
    private fun startServiceIfAllowed(ctx: Context) {
        // Without microphone permission the service is skipped and the call goes on without it.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) return
        CallService.start(ctx, CallEngine.peer?.name)
    }

    /** Tracks whether the call UI is currently visible (STARTED..STOPPED). */
    @Composable
    internal fun TrackVisibility() {
        val owner = LocalLifecycleOwner.current
        DisposableEffect(owner) {
            // Counts each owner at most once, so repeated ON_START or ON_STOP events cannot skew
            // the total.
            var counted = false
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> if (!counted) { counted = true; visibleScreens++ }
                    Lifecycle.Event.ON_STOP -> if (counted) { counted = false; visibleScreens-- }
                    else -> Unit
                }
            }
            // Adding the observer replays events up to the current state, so an owner that is
            // already started is counted at once.
            owner.lifecycle.addObserver(observer)
            onDispose {
                owner.lifecycle.removeObserver(observer)
                // Disposal without a prior ON_STOP would otherwise leave the count stuck above
                // zero.
                if (counted) visibleScreens--
            }
        }
    }

}
