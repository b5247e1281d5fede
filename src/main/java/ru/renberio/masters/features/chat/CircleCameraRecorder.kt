/*
 * Records a front-camera video with audio into a cache MP4 through CameraX, then re-encodes it
 * with the Media3 Transformer into a 384x384 H.264/AAC file. A caller runs attach first, may place
 * the view from previewFor, then calls start, which suspends until the recorder reports Start or
 * five seconds pass, and later calls stop with a completion. The recording, the start gate, the
 * finishing flag, the pending file and the finish handler are shared between these calls and
 * onEvent. onEvent runs on the main executor and clears that state on Finalize before it passes
 * the exported file and its length in seconds to the handler. shutdown unbinds the camera and
 * drops the preview view.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * In-app front-camera recorder for round video notes. Finished
 * recordings are re-encoded into a square 384x384 MP4.
 */
class CircleCameraRecorder {
    /**
     * Thrown by start() while a recording is live, a finalize is still being handled, or another
     * start() is still waiting for its Start event.
     */
    class Busy : Exception("busy")

    private var context: Context? = null
    private var owner: LifecycleOwner? = null
    private var provider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    /**
     * Gate for a start() that is waiting; it is non-null only during that wait. A Start event
     * completes it, while Finalize or stop() fails it.
     */
    private var started: CompletableDeferred<Unit>? = null
    /**
     * Installed by stop() and consumed at most once by the Finalize branch; shutdown() clears it
     * so that no completion fires.
     */
    private var finishHandler: ((File?, Double) -> Unit)? = null
    /**
     * Raw capture for the current recording; Finalize takes it and sets this to null, so it is
     * handled only once.
     */
    private var file: File? = null
    // Set from stop() until finishHandler has fired; start() reports Busy
    // meanwhile.
    private var finishing = false

    /** Reused across recordings until shutdown(). */
    var previewView: PreviewView? = null
        private set

    fun attach(context: Context, owner: LifecycleOwner) {
        this.context = context
        this.owner = owner
    }

    /**
     * A View can have only one parent, so the reused view is first detached from its old container
     * before the caller adds it elsewhere.
     */
    fun previewFor(ctx: Context): PreviewView {
        previewView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            return it
        }
        val pv = PreviewView(ctx).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            setBackgroundColor(android.graphics.Color.BLACK)
        }
        previewView = pv
        return pv
    }

    /** Binds preview and video capture to the front camera and starts
     * recording. Throws Busy while a recording is active or finishing. */
    @Throws(Busy::class)
    suspend fun start() {
        val ctx = context ?: error("no context")
        val own = owner ?: error("no owner")
        // The started check also rejects a second start() that arrives while the first one is
        // still suspended on its gate.
        if (recording != null || finishing || started != null) throw Busy()
        // getInstance returns a future whose get() blocks, so the first lookup runs on IO; later
        // starts reuse the cached provider.
        val provider = provider
            ?: withContext(Dispatchers.IO) {
                ProcessCameraProvider.getInstance(ctx).get()
            }.also { this.provider = it }

        val preview = Preview.Builder().build().also {
            // If no view has been requested yet, one is created and kept so that the preview still
            // has a surface.
            it.setSurfaceProvider((previewView ?: previewFor(ctx)).surfaceProvider)
        }

        val recorder = Recorder.Builder()
            // SD, or the nearest available quality.
            .setQualitySelector(
                QualitySelector.from(
                    Quality.SD,
                    FallbackStrategy.higherQualityOrLowerThan(Quality.SD),
                )
            )
            .build()
        val capture = VideoCapture.Builder(recorder)
            .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
            .build()

        // Unbinding first releases use cases from an earlier recording before the new preview and
        // capture are bound.
        provider.unbindAll()
        provider.bindToLifecycle(own, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
        videoCapture = capture

        val f = File(ctx.cacheDir, "${UUID.randomUUID()}.mp4")
        file = f
        val gate = CompletableDeferred<Unit>()
        // The gate must exist before the recording starts, because the Start event reads started
        // on the main executor.
        started = gate
        recording = capture.output
            .prepareRecording(ctx, FileOutputOptions.Builder(f).build())
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(ctx)) { event -> onEvent(event) }

        // Bounded wait: a recording that never reports Start must fail
        // rather than hang.
        val ok = try {
            // Returns true on Start and false after 5000 ms; if stop() or Finalize fails the gate,
            // await throws and that exception leaves start(), with finally still clearing started.
            withTimeoutOrNull(5_000) { gate.await(); true } ?: false
        } finally {
            this.started = null
        }
        if (!ok) {
            // On timeout the half-started recording is closed, the camera is released and the
            // empty file is deleted before an IllegalStateException is thrown.
            recording?.close()
            recording = null
            provider.unbindAll()
            f.delete()
            error("camera did not start")
        }
    }

    /**
     * Only Start and Finalize are acted on; progress and other events fall through the when.
     */
    private fun onEvent(event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Start -> started?.complete(Unit)
            is VideoRecordEvent.Finalize -> {
                // If Finalize arrives while start() is still waiting, that start fails at once
                // instead of running into the timeout.
                started?.completeExceptionally(IllegalStateException("finalized"))
                val pendingFile = file
                file = null
                recording = null
                provider?.unbindAll()
                val handler = finishHandler
                finishHandler = null
                // A recording cut off by its size or duration limit is
                // still a usable note; it is re-encoded to a square MP4
                // in the background.
                val normalExportRequired = !event.hasError() ||
                    event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
                    event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                // For example, a Finalize with ERROR_DURATION_LIMIT_REACHED after stop() set a
                // handler is exported, while any Finalize after shutdown() has no handler and goes
                // to the else branch.
                if (normalExportRequired && handler != null && pendingFile != null) {
                    val app = context
                    // Without a context there is nothing to export with, so the raw file is
                    // dropped and the handler receives no file.
                    if (app == null) {
                        finishing = false
                        pendingFile.delete()
                        handler(null, 0.0)
                    } else main.launch {
                        val exported = squareMp4(app, pendingFile)
                        pendingFile.delete()
                        finishing = false
                        handler(exported?.first, exported?.second ?: 0.0)
                    }
                } else {
                    // Failed, cancelled, or no longer active — no partial send.
                    finishing = false
                    pendingFile?.delete()
                    handler?.invoke(null, 0.0)
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed export from cancelling the other coroutines launched in this
     * scope.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Resumes with the output file and its duration in seconds, for example 7350 ms gives 7.35, or
     * with null if the export fails.
     */
    private suspend fun squareMp4(ctx: Context, input: File): Pair<File, Double>? =
        suspendCancellableCoroutine<Pair<File, Double>?> { cont ->
            val output = File(ctx.cacheDir, "${UUID.randomUUID()}.mp4")
            try {
                // Requests a video bitrate of 320,000 bits per second from the encoder.
                val encoderFactory = DefaultEncoderFactory.Builder(ctx)
                    .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(320_000).build())
                    .build()
                val transformer = Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            if (cont.isActive) cont.resume(output to exportResult.durationMs / 1000.0)
                        }
                        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                            output.delete()
                            if (cont.isActive) cont.resume(null)
                        }
                    })
                    .build()
                // Scaling to fit with crop fills the whole 384x384 frame and cuts off the excess
                // of the longer side, which keeps the picture undistorted.
                val edited = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
                    .setEffects(Effects(emptyList(), listOf(Presentation.createForWidthAndHeight(384, 384, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP))))
                    .build()
                transformer.start(edited, output.absolutePath)
                // Cancelling the coroutine stops the export and removes the partial output.
                cont.invokeOnCancellation { transformer.cancel(); output.delete() }
            } catch (_: Exception) {
                // A build or start failure resumes with null, the same result onError gives, so
                // the caller handles a single failure path.
                output.delete()
                if (cont.isActive) cont.resume(null)
            }
        }

    fun stop(completion: (File?, Double) -> Unit) {
        // A live recording reports back through finishHandler once it is
        // finalized; otherwise a pending start() is failed and the
        // completion fires right away with no file.
        val current = recording
        if (current != null) {
            finishHandler = completion
            finishing = true
            current.stop()
        } else {
            started?.completeExceptionally(IllegalStateException("stopped"))
            // Without a live recording, the completion runs right away on the caller's thread.
            completion(null, 0.0)
        }
    }

    /** Full teardown: drops the finish handler, stops any recording,
     * unbinds the camera and releases the preview view. */
    fun shutdown() {
        // Clearing the handler first means a later Finalize deletes the raw file and calls no one.
        finishHandler = null
        recording?.stop()
        provider?.unbindAll()
        previewView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // The next call to previewFor builds a fresh view.
        previewView = null
    }
}
