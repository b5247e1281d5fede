/*
 * Owns a CameraX provider with at most one capture use case bound at a time, and exposes a
 * PreviewView plus Compose state for recording progress. bind must run first: it fetches the
 * provider on the IO dispatcher, unbinds everything, then binds the preview with either
 * ImageCapture or VideoCapture and clears the other reference. takePhoto writes a JPEG to the
 * cache directory. startRecording writes an MP4 there and updates isRecording and elapsed from
 * recorder events delivered on the main executor. unbind and shutdown close any open recording and
 * release all use cases.
 */
package ru.renberio.masters.features.mood

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * CameraX controller for stories: binds a preview together with either still or
 * video capture, takes photos and records video of up to 30 s.
 */
internal class StoryCamera(private val ctx: Context) {
    /**
     * Cached after the first bind so rebinding skips the provider lookup.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * After a successful bind only the one matching the bound mode is non-null; capture calls
     * check it and return early otherwise.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Set from start until the Finalize event or unbind; a second startRecording is refused while
     * it is non-null.
     */
    private var recording: Recording? = null

    /**
     * Set true on the Start event and false on Finalize or unbind.
     */
    var isRecording by mutableStateOf(false); private set
    /**
     * Seconds recorded so far, capped at 30 and reset to 0 when a recording starts or finalizes.
     */
    var elapsed by mutableFloatStateOf(0f); private set

    /**
     * COMPATIBLE mode renders through a TextureView; the black background shows before the first
     * frame arrives.
     */
    val previewView = PreviewView(ctx).apply {
        scaleType = PreviewView.ScaleType.FILL_CENTER
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        setBackgroundColor(0xFF000000.toInt())
    }

    /** Bind preview + capture use‑cases to the lifecycle. */
    suspend fun bind(owner: LifecycleOwner, video: Boolean, front: Boolean) {
        // getInstance returns a future and get() blocks, hence the IO dispatcher.
        val p = provider
            ?: withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(ctx).get() }
                .also { provider = it }

        val previewUseCase = Preview.Builder().build()
            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        // Falls back to the back camera when front is requested but the device has none.
        val sel = if (front && p.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA))
            CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

        // Clearing both references before rebinding means a bind that throws leaves no stale
        // capture from the previous mode.
        p.unbindAll()
        imageCapture = null
        videoCapture = null

        if (video) {
            // Asks for HD; if that isn't supported the selector tries lower qualities, then higher
            // ones, with a 2.5 Mbit/s target bitrate.
            val recorder = Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.from(
                        Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD),
                    ),
                )
                .setTargetVideoEncodingBitRate(2_500_000)
                .build()
            // Mirror front-camera video to match the mirrored preview.
            val vc = VideoCapture.Builder(recorder)
                .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                .build()
            // The field is assigned only after binding succeeds.
            p.bindToLifecycle(owner, sel, previewUseCase, vc)
            videoCapture = vc
        } else {
            val ic = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            p.bindToLifecycle(owner, sel, previewUseCase, ic)
            imageCapture = ic
        }
    }

    /** Close any recording and unbind all use‑cases. */
    fun unbind() {
        // Cleared immediately rather than waiting for the Finalize event, which clears it too.
        recording?.close(); recording = null
        isRecording = false
        // Does nothing if no provider has been fetched yet.
        provider?.unbindAll()
    }

    /** Unbind the camera on screen teardown. */
    fun shutdown() { unbind() }

    /** Still capture → cache File, or null on error. */
    suspend fun takePhoto(): File? = suspendCancellableCoroutine { cont ->
        val ic = imageCapture
        // No still capture bound (video mode or before bind): resolves to null and creates no
        // file.
        if (ic == null) { cont.resume(null); return@suspendCancellableCoroutine }
        // A random name keeps successive shots from overwriting each other in the cache directory.
        val out = File(ctx.cacheDir, "story-${UUID.randomUUID()}.jpg")
        ic.takePicture(
            ImageCapture.OutputFileOptions.Builder(out).build(),
            ContextCompat.getMainExecutor(ctx),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                    // Resumes only if the caller is still waiting.
                    if (cont.isActive) cont.resume(out)
                }
                override fun onError(e: ImageCaptureException) {
                    // Partial output is deleted so a failed capture leaves nothing in the cache.
                    out.delete(); if (cont.isActive) cont.resume(null)
                }
            },
        )
    }

    /**
     * Start recording. On stop: [onDone] with (file, seconds) on success,
     * (null, 0) on failure. Audio is enabled only when [withAudio] (caller must
     * hold RECORD_AUDIO). Max 30 s. Caller must hold CAMERA (and audio if used).
     */
    fun startRecording(withAudio: Boolean, onDone: (File?, Double) -> Unit) {
        // Returns without calling onDone when video mode isn't bound or a recording is already
        // running.
        val vc = videoCapture ?: return
        if (recording != null) return
        val out = File(ctx.cacheDir, "story-${UUID.randomUUID()}.mp4")
        // The 30 000 ms limit makes the recorder finalize on its own at 30 s.
        val pending: PendingRecording = vc.output.prepareRecording(
            ctx,
            FileOutputOptions.Builder(out).setDurationLimitMillis(30_000L).build(),
        )
        val ready = if (withAudio) pending.withAudioEnabled() else pending
        elapsed = 0f
        // Events are delivered on the main executor, so the state writes below happen on the main
        // thread.
        recording = ready.start(ContextCompat.getMainExecutor(ctx)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> isRecording = true
                is VideoRecordEvent.Status ->
                    elapsed = min(30f, event.recordingStats.recordedDurationNanos / 1_000_000_000f)
                is VideoRecordEvent.Finalize -> {
                    // Finalize is the last event for any outcome, so state is reset here before
                    // the result is decided.
                    isRecording = false; recording = null; elapsed = 0f
                    // E.g. 12 500 000 000 ns becomes 12.5 s.
                    val secs = event.recordingStats.recordedDurationNanos / 1_000_000_000.0
                    // ERROR_DURATION_LIMIT_REACHED (9) is a normal cap‑out, not a failure.
                    val capped = event.hasError() && event.error == 9
                    // Success needs no error, or only the duration cap, plus a non-empty file. A
                    // cap-out therefore reports the file with about 30 s. Any other error deletes
                    // the file and reports (null, 0.0).
                    if ((!event.hasError() || capped) && out.length() > 0) onDone(out, secs)
                    else { out.delete(); onDone(null, 0.0) }
                }
                else -> Unit
            }
        }
    }

    /**
     * Only requests a stop; the result comes later through onDone on Finalize. Nothing happens
     * when no recording is active.
     */
    fun stopRecording() { recording?.stop() }
}
