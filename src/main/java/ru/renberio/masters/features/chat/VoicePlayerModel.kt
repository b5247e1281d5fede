/*
 * Holds Compose-observable playback state for voice notes and drives a single MediaPlayer that is
 * swapped out whenever a different note is toggled. toggle builds and asynchronously prepares the
 * player, listeners fill in duration and reset on completion, and tick must be called periodically
 * to refresh currentTime and progress. The prepared flag defers start and pause until preparation
 * finishes, while isPlaying records the wanted state in the meantime. stop and dispose release the
 * player and zero the progress fields.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import kotlin.math.roundToInt

/** Voice-note playback through a MediaPlayer against the authenticated media endpoint. One note at a time; tapping another replaces it. */
class VoicePlayerModel {
    var isPlaying by mutableStateOf(false)
        private set
    var progress by mutableDoubleStateOf(0.0)
        private set
    var duration by mutableDoubleStateOf(0.0)
        private set
    var currentTime by mutableDoubleStateOf(0.0)
        private set
    private var player: MediaPlayer? = null
    private var currentPath: String? = null
    /**
     * MediaPlayer throws if started or paused before preparation completes, so until this is true
     * only isPlaying changes.
     */
    private var prepared = false

    fun toggle(context: Context, path: String) {
        // Toggling the same note plays/pauses; a different note restarts fresh.
        val active = player
        // After stop or an error the player is null, so tapping the same note again rebuilds it
        // from scratch.
        if (currentPath == path && active != null) {
            if (isPlaying) {
                if (prepared) active.pause()
                isPlaying = false
            } else {
                if (prepared) active.start()
                isPlaying = true
            }
            return
        }
        stop()
        currentPath = path
        val headers = mutableMapOf<String, String>()
        // The header is added only when a token exists; otherwise the media request is sent
        // without authorization.
        TokenStore.access?.let { headers["Authorization"] = "Bearer $it" }
        val mp = MediaPlayer()
        // Stored before preparation so the prepared and error listeners can ignore callbacks from
        // a player that has since been replaced.
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(context, Uri.parse(ApiConfig.mediaUrl(path)), headers)
            mp.setOnPreparedListener { m ->
                if (player != m) return@setOnPreparedListener
                // Milliseconds to seconds, e.g. 95000 becomes 95.0.
                duration = m.duration / 1000.0
                prepared = true
                // A pause made during preparation left isPlaying false, so playback does not
                // begin.
                if (isPlaying) m.start()
            }
            mp.setOnCompletionListener { m ->
                isPlaying = false; progress = 0.0; currentTime = 0.0; m.seekTo(0)
            }
            // Returning true marks the error handled, so the completion listener is not triggered
            // for it.
            mp.setOnErrorListener { m, _, _ -> if (player == m) stop(); isPlaying = false; true }
            mp.prepareAsync()
            isPlaying = true
        } catch (_: Exception) {
            stop()
            isPlaying = false
        }
    }

    /** Drive the progress indicator; call periodically while playing. */
    fun tick() {
        val p = player ?: return
        if (!isPlaying) return
        try {
            currentTime = p.currentPosition / 1000.0
            // Progress is a 0 to 1 fraction, e.g. 30 s of 120 s gives 0.25; the guard skips it
            // before duration is known.
            if (duration > 0) progress = currentTime / duration
        } catch (_: Exception) {
        }
    }

    /** How many of [total] waveform lines are lit, from progress. */
    fun activeBars(total: Int): Int = (progress * total).roundToInt()

    /** The trailing "m:ss" label — elapsed time while playing/paused mid-play, else the file duration. */
    fun getTimeLabel(): String {
        val seconds = if (isPlaying || progress > 0) currentTime else duration
        // E.g. 75.4 seconds truncates to 75 and prints 1:15.
        if (seconds.isNaN() || seconds < 0) return "0:00"
        val whole = seconds.toInt()
        return "%d:%02d".format(whole / 60, whole % 60)
    }

    /** Releases the player when its view leaves the screen. */
    fun dispose() = stop()

    fun stop() {
        player?.run {
            // stop() can throw when the player is still preparing, so only release is
            // unconditional.
            runCatching { stop() }
            release()
        }
        player = null
        prepared = false
        isPlaying = false
        progress = 0.0
        currentTime = 0.0
    }
}
