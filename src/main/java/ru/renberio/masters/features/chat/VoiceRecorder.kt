/*
 * Records microphone audio into a temporary M4A file in the cache directory and hands the finished
 * bytes back as a PickedMedia. start configures and launches a MediaRecorder and, when autoLimit
 * is set, a coroutine that calls onLimitReached after the cap. pause and resume act on the live
 * recorder, and stop tears it down, reads the file into memory and deletes it.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Records voice notes with MediaRecorder → AAC/M4A, capped at 3 minutes unless the limit is turned off. */
class VoiceRecorder(private val scope: CoroutineScope) {
    var isRecording = false
        private set
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var limitJob: Job? = null
    /**
     * 180000 ms is three minutes.
     */
    private val maxDurationMs = 180_000L

    @Suppress("DEPRECATION") // MediaRecorder() is the pre-API-31 constructor; the context one needs 31+.
    @Throws(IOException::class)
    fun start(context: Context, autoLimit: Boolean = true, onLimitReached: () -> Unit) {
        // A random name keeps each recording in its own cache file.
        val target = File(context.cacheDir, "${UUID.randomUUID()}.m4a")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(44_100)
            mr.setAudioChannels(1)
            mr.setAudioEncodingBitRate(64_000)
            mr.setOutputFile(target.absolutePath)
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            mr.release()
            target.delete()
            throw e
        }
        recorder = mr
        file = target
        isRecording = true
        // Cancels a timer left by an earlier recording.
        limitJob?.cancel()
        if (autoLimit) {
            limitJob = scope.launch {
                // The delay counts wall time, so periods spent paused still count toward the cap.
                delay(maxDurationMs)
                // stop cancels this job, and the check skips the callback if recording already
                // ended.
                if (isRecording) onLimitReached()
            }
        }
    }

    fun pause() {
        // Errors are swallowed, so calling pause or resume with no active recorder does nothing.
        runCatching { recorder?.pause() }
    }

    fun resume() {
        runCatching { recorder?.resume() }
    }

    fun stop(): PickedMedia? {
        limitJob?.cancel()
        val mr = recorder
        // Cleared first so a repeated stop finds nothing and returns null.
        recorder = null
        isRecording = false
        if (mr != null) {
            try {
                mr.stop()
            } catch (_: Exception) {
            } // nothing captured
        }
        mr?.release()
        val target = file ?: return null
        file = null
        // A missing or empty file yields null instead of a zero-length attachment.
        if (!target.exists() || target.length() <= 0L) {
            target.delete(); return null
        }
        // The whole file is read into memory before the cache copy is deleted.
        val bytes = target.readBytes()
        target.delete()
        return PickedMedia(filename = "voice.m4a", mimeType = "audio/mp4", data = bytes)
    }
}
