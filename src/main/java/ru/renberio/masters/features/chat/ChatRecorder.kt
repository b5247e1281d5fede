package ru.renberio.masters.features.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The hold-to-record state machine for the composer.
 *
 * One tap flips between voice ↔ circle modes; holding the arrow records that
 * mode. Recording starts after a short hold delay, drag left cancels, drag up
 * locks. The camera (circle) is only started once a hold is attempted, never
 * for a tap.
 */
class ChatRecorder {
    enum class Mode { Voice, Circle }
    enum class Phase { Idle, Starting, Holding, Locked }

    var mode by mutableStateOf(Mode.Voice)
    var phase by mutableStateOf(Phase.Idle)
        private set
    var paused by mutableStateOf(false)
        private set
    var dragX by mutableFloatStateOf(0f)
        private set
    var dragY by mutableFloatStateOf(0f)
        private set
    var elapsed by mutableFloatStateOf(0f)
        private set
    var errorText by mutableStateOf<String?>(null)

    val camera = CircleCameraRecorder()

    var onVoice: ((PickedMedia) -> Unit)? = null
    var onCircle: ((File, Int) -> Unit)? = null
    var haptic: ((Int) -> Unit)? = null
    /**
     * Permission bridge: request the given permissions and call back with
     * whether they are granted.
     */
    var requestPermissions: ((Array<String>, (Boolean) -> Unit) -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var context: Context? = null
    private var voice: VoiceRecorder? = null

    private var pressing = false
    private var holdAttempted = false
    private var pressStartedAt = 0L
    private var holdJob: Job? = null
    private var tickJob: Job? = null
    private var segmentStart: Long? = null
    private var accumulated = 0f

    val isActive: Boolean get() = phase != Phase.Idle

    val timeLabel: String
        get() {
            val t = max(0f, elapsed)
            val m = t.toInt() / 60
            val s = t.toInt() % 60
            // The tenths digit: 65.37 s shows as "1:05,3" for voice.
            val decimal = ((t - floor(t)) * 10).toInt()
            return if (mode == Mode.Circle) {
                // The fixed "1:00" matches CIRCLE_LIMIT of 60 s.
                String.format(Locale.US, "%d:%02d / 1:00", m, s)
            } else {
                String.format(Locale.US, "%d:%02d,%d", m, s, decimal)
            }
        }

    fun attach(context: Context, owner: LifecycleOwner) {
        this.context = context
        voice = VoiceRecorder(scope)
        camera.attach(context, owner)
    }

    /**
     * Button press-begin. A short deliberate tap flips voice ↔ circle; a hold
     * gets past [HOLD_DELAY_MS] and starts recording on the selected mode.
     */
    fun pressBegan() {
        if (pressing || phase != Phase.Idle) return
        pressing = true
        holdAttempted = false
        pressStartedAt = System.currentTimeMillis()
        dragX = 0f
        dragY = 0f
        holdJob?.cancel()
        holdJob = scope.launch {
            delay(HOLD_DELAY_MS)
            if (!pressing || phase != Phase.Idle) return@launch
            holdAttempted = true
            start()
        }
    }

    fun dragChanged(dx: Float, dy: Float) {
        if (phase != Phase.Holding) return
        // Only leftward and upward movement counts. Cancel is checked first, so a diagonal past
        // both thresholds cancels.
        dragX = min(0f, dx)
        dragY = min(0f, dy)
        if (dragX < CANCEL_DISTANCE) {
            cancel()
        } else if (dragY < LOCK_DISTANCE) {
            lock()
        }
    }

    fun pressEnded() {
        // holdJob is cancelled before the early return, so a pending hold can never fire after any
        // release.
        val wasPressing = pressing
        pressing = false
        // A hold that already fired may still wait on the permission dialog (which takes the touch
        // away): its answer must arrive.
        if (!holdAttempted) holdJob?.cancel()
        if (!wasPressing) return
        when (phase) {
            Phase.Idle -> {
                // Only a release within 500 ms (220 + 280) that never reached start() counts as a
                // mode tap. Anything longer or later changes nothing.
                if (!holdAttempted && System.currentTimeMillis() - pressStartedAt < HOLD_DELAY_MS + 280L) {
                    haptic?.invoke(4)
                    mode = if (mode == Mode.Voice) Mode.Circle else Mode.Voice
                }
            }
            Phase.Starting -> cancel()
            Phase.Holding -> finish(send = true)
            Phase.Locked -> { /* keep recording */ }
        }
        dragX = 0f
        dragY = 0f
    }

    fun pressCancelled() {
        if (!pressing) return
        pressing = false
        holdJob?.cancel()
        if (phase == Phase.Starting || phase == Phase.Holding) cancel()
    }

    private fun permissionsFor(mode: Mode): Array<String> = if (mode == Mode.Voice) {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    } else {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    private fun granted(mode: Mode): Boolean {
        val ctx = context ?: return false
        return permissionsFor(mode).all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private suspend fun start() {
        phase = Phase.Starting
        errorText = null
        accumulated = 0f
        paused = false
        val mode = this.mode
        val ctx = context ?: run { reset(); return }

        if (granted(mode)) {
            try {
                if (mode == Mode.Voice) voice?.start(ctx, false) {} else camera.start()
            } catch (err: Exception) {
                // If cancel() or finish() already moved the phase on, this failure must not
                // overwrite their state.
                if (phase != Phase.Starting) return
                // A busy camera goes back to Idle quietly, with no error text.
                if (err is CircleCameraRecorder.Busy) {
                    reset()
                    return
                }
                phase = Phase.Idle
                errorText = if (mode == Mode.Voice) {
                    "Нет доступа к микрофону — разрешите его в Настройках"
                } else {
                    "Нет доступа к камере или микрофону — разрешите их в Настройках"
                }
                return
            }
        } else {
            // Ask for the permissions of this mode, then make the user press
            // again instead of promoting this press into a hold.
            pressing = false
            // Back to Idle before waiting on the permission dialog. With pressing cleared, this
            // press can never turn into a hold.
            reset()
            val result = CompletableDeferred<Boolean>()
            val request = requestPermissions
            // Without a bridge the request counts as denied.
            if (request == null) result.complete(false) else request(permissionsFor(mode)) {
                result.complete(it)
            }
            val ok = result.await()
            errorText = when {
                ok -> "Разрешение получено — зажмите кнопку ещё раз"
                mode == Mode.Voice -> "Нет доступа к микрофону — разрешите его в Настройках"
                else -> "Нет доступа к камере или микрофону — разрешите их в Настройках"
            }
            return
        }

        // The finger may have been released while the recorder was starting.
        // Treat that as a drop, never as the beginning of a hold.
        if (phase != Phase.Starting || !pressing || this.mode != mode) {
            // The recorder did start, so it is stopped here and any circle file is deleted.
            if (mode == Mode.Voice) voice?.stop()
            else camera.stop { file, _ -> file?.delete() }
            // cancel() may already have reset the state; reset only if this call still owns the
            // Starting phase.
            if (phase == Phase.Starting) reset()
            return
        }

        haptic?.invoke(0)
        phase = Phase.Holding
        segmentStart = System.currentTimeMillis()
        startTicking()
    }

    private fun startTicking() {
        tickJob?.cancel()
        tickJob = scope.launch {
            delay(100)
            // Stops on the time limit, or when tickJob is cancelled by cancel() or finish().
            while (isActive) {
                // Recorded time is the paused-off total plus the live segment. For example,
                // pausing after 12.4 s and resuming 3 s ago gives 15.4, whatever the length of the
                // pause.
                elapsed = accumulated + (segmentStart?.let { (System.currentTimeMillis() - it) / 1000f } ?: 0f)
                val limit = if (mode == Mode.Circle) CIRCLE_LIMIT else VOICE_LIMIT
                // A paused recording never auto-finishes, even once it is past the limit.
                if (!paused && elapsed >= limit) {
                    if (phase == Phase.Holding || phase == Phase.Locked) finish(send = true)
                    break
                }
                delay(100)
            }
        }
    }

    fun lock() {
        if (phase != Phase.Holding) return
        // Clearing pressing makes the later pressEnded() a no-op, so lifting the finger keeps a
        // locked recording going.
        pressing = false
        holdJob?.cancel()
        haptic?.invoke(4)
        phase = Phase.Locked
        dragX = 0f
        dragY = 0f
    }

    /** Pause/resume only applies to a locked voice recording. */
    fun togglePause() {
        if (phase != Phase.Locked || mode != Mode.Voice) return
        if (paused) {
            voice?.resume()
            // The paused wall-clock interval must never become recorded time.
            segmentStart = System.currentTimeMillis()
            paused = false
        } else {
            voice?.pause()
            accumulated += segmentStart?.let { (System.currentTimeMillis() - it) / 1000f } ?: 0f
            segmentStart = null
            paused = true
        }
    }

    fun cancel() {
        val wasActive = isActive
        pressing = false
        holdJob?.cancel()
        tickJob?.cancel()
        if (mode == Mode.Voice) voice?.stop() else camera.stop { file, _ -> file?.delete() }
        // No haptic when the recording never got past starting.
        if (wasActive && phase != Phase.Starting) haptic?.invoke(17)
        reset()
    }

    fun finish(send: Boolean) {
        if (!isActive) return
        pressing = false
        tickJob?.cancel()
        // Both values are read before reset(), which zeroes elapsed and sets the phase back to
        // Idle.
        val length = elapsed
        val capturedMode = mode
        // Reset the state before stopping; the circle result arrives in the
        // camera callback below.
        reset()
        if (capturedMode == Mode.Voice) {
            val media = voice?.stop()
            // Voice clips shorter than 0.5 s are dropped instead of sent.
            if (send && length >= 0.5f && media != null) onVoice?.invoke(media)
        } else {
            camera.stop { file, seconds ->
                val video = file
                if (video == null) return@stop
                // Circles shorter than 1 s, or not being sent, are deleted.
                if (!send || seconds < 1.0) {
                    video.delete()
                } else {
                    // Seconds are rounded to the nearest whole number, so 7.5 becomes 8 and 7.4
                    // becomes 7.
                    onCircle?.invoke(video, Math.round(seconds).toInt())
                }
            }
        }
    }

    private fun reset() {
        phase = Phase.Idle
        paused = false
        dragX = 0f
        dragY = 0f
        elapsed = 0f
        accumulated = 0f
        segmentStart = null
    }

    fun teardown() {
        pressing = false
        // Any live recording is cancelled, and its circle file discarded, before the camera shuts
        // down.
        if (isActive) cancel()
        camera.shutdown()
    }

    companion object {
        /** Hold time before recording starts; shorter contact is a mode tap. */
        const val HOLD_DELAY_MS = 220L
        const val VOICE_LIMIT = 180f
        const val CIRCLE_LIMIT = 60f
        /**
         * Negative because upward drags arrive as negative dy; the lock triggers past 70 upward.
         */
        const val LOCK_DISTANCE = -70f
        /**
         * The cancel triggers once the drag goes more than 110 to the left.
         */
        const val CANCEL_DISTANCE = -110f
    }
}
