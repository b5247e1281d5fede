/*
 * Builds the mood-story creation dialog and the file handling behind it. Gallery picks are copied
 * into the cache directory; photos are downsampled, turned upright from EXIF and saved as JPEG,
 * and videos are checked against the 30-second limit. Each result, like a camera capture, becomes
 * the StoryDraft held in draft. While draft is null, the dialog shows the camera preview, the text
 * editor or a permission prompt, and a LaunchedEffect binds or unbinds StoryCamera from the mode,
 * lens, permission and draft. Once a draft exists, its preview replaces the camera and publish
 * uploads it through MoodApi.create with progress; busy and uploading lock the controls meanwhile.
 */
package ru.renberio.masters.features.mood

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont

/** Наибольшая сторона фото истории после сжатия. */
private const val PHOTO_MAX_SIDE = 1920

/** Копия выбранного файла в кэш приложения. */
private fun copyToCache(context: Context, uri: Uri, ext: String): File {
    // A random UUID name keeps repeated picks from overwriting each other; ext only sets the
    // suffix, and the bytes are copied unchanged.
    val out = File(context.cacheDir, "story-${UUID.randomUUID()}.$ext")
    // openInputStream can return null; error turns that into an exception, which the callers'
    // runCatching turns into a failed Result.
    val input = context.contentResolver.openInputStream(uri) ?: error("Не удалось открыть файл")
    // use closes both streams, even when the copy throws.
    input.use { src -> out.outputStream().use { src.copyTo(it) } }
    return out
}

/**
 * Фото → JPEG не больше [PHOTO_MAX_SIDE] по длинной стороне, с учётом поворота из EXIF.
 * null, если файл не читается как картинка.
 */
internal fun shrinkPhoto(context: Context, file: File): File? = runCatching {
    // This first pass only reads outWidth and outHeight; it decodes no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // Non-positive bounds mean the file did not decode as an image; the return leaves shrinkPhoto
    // with null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // sample doubles while the halved long side would still be at least 1920: 3840×2160 stops at
    // sample 2 and decodes as 1920×1080, while a 1920-pixel side keeps sample 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_MAX_SIDE) sample *= 2
    val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    // Only the three plain rotation tags are handled; any other orientation value, including
    // mirrored ones, leaves the image as decoded.
    val degrees = when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    val bitmap = if (degrees == 0f) decoded
    else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees) }, true)
    val out = File(context.cacheDir, "story-${UUID.randomUUID()}.jpg")
    // Encoded as JPEG at quality 85, which matches the image/jpeg mime given to the draft.
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    // An empty output file counts as a failure, and the function returns null.
    out.takeIf { it.length() > 0 }
}.getOrNull()

/** Фото из галереи → черновик истории. */
internal suspend fun prepareGalleryPhoto(context: Context, uri: Uri): Result<StoryDraft> = withContext(Dispatchers.IO) {
    // runs on Dispatchers.IO, and runCatching returns any exception as a failed Result instead of
    // throwing it to the caller.
    runCatching {
        val copy = copyToCache(context, uri, "jpg")
        val photo = shrinkPhoto(context, copy) ?: error("Не удалось открыть фото")
        // The raw cache copy is deleted only after shrinking succeeds; after that the draft points
        // at the new JPEG.
        copy.delete()
        StoryDraft("photo", photo, "image/jpeg", null)
    }
}

/**
 * Reads duration in ms, width, height and mime; missing fields become 0 or video/mp4, release runs
 * in finally, and any exception gives null.
 */
private fun videoMeta(context: Context, uri: Uri): VideoMeta? = runCatching {
    val r = MediaMetadataRetriever()
    try {
        r.setDataSource(context, uri)
        VideoMeta(
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0,
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "video/mp4",
        )
    } finally { r.release() }
}.getOrNull()

/** Видео из галереи → черновик истории; длиннее 30 с не берём, как и с камеры. */
internal suspend fun prepareGalleryVideo(context: Context, uri: Uri): Result<StoryDraft> = withContext(Dispatchers.IO) {
    runCatching {
        val meta = videoMeta(context, uri)
        // 30_500 allows half a second over 30 s: 30.4 s passes and 30.6 s fails. When metadata
        // could not be read, the check is skipped and the video is accepted.
        if (meta != null && meta.durationMs > 30_500L) error("Видео длиннее 30 секунд")
        val file = copyToCache(context, uri, "mp4")
        // A reported mime is kept only if it starts with video/; otherwise video/mp4 is used.
        val mime = meta?.mime?.takeIf { it.startsWith("video/") } ?: "video/mp4"
        // The duration goes in seconds as a Double, so 12 345 ms becomes 12.345; a zero or unknown
        // duration becomes null.
        StoryDraft("video", file, mime, meta?.durationMs?.takeIf { it > 0 }?.let { it / 1000.0 })
    }
}

/**
 * «Переснять»: черновик удаляется, камера отвязывается и привязывается заново (флаг [rebind]
 * перезапускает привязку). Пока идёт загрузка ([busy]), ничего не делает.
 */
internal fun runDraftAction(
    draft: StoryDraft, busy: MutableState<Boolean>, draftState: MutableState<StoryDraft?>, rebind: MutableState<Boolean>,
    camera: StoryCamera, onDone: () -> Unit,
) {
    if (busy.value == true) return
    draft.file.delete()
    draftState.value = null
    // Only the change matters, not the value: flipping it changes a key of the camera
    // LaunchedEffect, so binding runs again even when mode, lens and permission are the same.
    rebind.value = !rebind.value
    camera.unbind()
    onDone()
}

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Создание истории настроения: текст на цветном фоне, фото или видео до 30 с с камеры либо из
 * галереи; черновик показывается перед публикацией, загрузка — с прогрессом.
 */
@Composable
fun MoodCreate(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // One StoryCamera lives for the whole dialog, and its disposal is handed to
    // MoodCreateCameraDisposable.
    val camera = remember { StoryCamera(context) }
    DisposableEffect(camera) { MoodCreateCameraDisposable(camera) }
    var mode by remember { mutableStateOf(StoryMode.Photo) }
    var front by remember { mutableStateOf(false) }
    val rebind = remember { mutableStateOf(false) }
    // busy covers photo capture and gallery loads, and uploading covers publishing; the gallery
    // button and shutter check busy, while the draft buttons check uploading.
    val busy = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    var uploadProgress by remember { mutableFloatStateOf(0f) }
    val draft = remember { mutableStateOf<StoryDraft?>(null) }
    var caption by remember { mutableStateOf("") }
    var background by remember { mutableStateOf(MoodBackgrounds.keys.first()) }
    // Read once when the dialog opens; after that, only the permission callback below changes it.
    var hasCamera by remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }

    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only CAMERA decides here; RECORD_AUDIO is checked again each time a recording starts.
        hasCamera = it[Manifest.permission.CAMERA] == true
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // busy is set before the coroutine starts, so the gallery button and shutter are
            // locked from this frame on.
            busy.value = true
            scope.launch { MoodCreateGalleryLoad(context, uri, busy, draft).run() }
        }
    }
    // One snapshot is taken per recomposition, so every branch below sees the same draft and can
    // use it as non-null.
    val current = draft.value
    // The effect restarts when any key changes; the key is current == null rather than the draft
    // itself, so swapping one draft for another does not rebind.
    LaunchedEffect(mode, front, hasCamera, rebind.value, current == null) {
        // With text mode, no camera permission or a draft on screen, the camera is unbound and the
        // effect ends.
        if (mode == StoryMode.Text || !hasCamera || current != null) { camera.unbind(); return@LaunchedEffect }
        try { camera.bind(owner, mode == StoryMode.Video, front) }
        catch (e: CancellationException) { throw e }
        catch (_: Throwable) { MasterToast.show("Камера недоступна", false) }
    }

    // Text stories need a non-blank caption, and only text stories send the chosen background.
    fun publish(kind: String, file: File?, mime: String?, duration: Double?) {
        // Blocks a second upload while one is running, for example from a double tap.
        if (uploading.value) return
        if (kind == "text" && caption.isBlank()) { MasterToast.show("Напишите текст истории", false); return }
        uploading.value = true
        uploadProgress = 0f
        scope.launch {
            try {
                // The progress callback writes uploadProgress, which the indicator and the percent
                // label below read; the label multiplies it by 100.
                MoodApi.create(kind, file, mime, caption, if (kind == "text") background else null, duration) {
                    uploadProgress = it
                }
                // The local file is deleted only after a successful upload; on failure the draft
                // and its file stay for another try.
                file?.delete()
                MoodStore.refresh()
                MasterToast.show("История опубликована")
                onDismiss()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { MasterToast.show(userFacingMessage(e, "Не удалось опубликовать историю"), false) }
            finally { uploading.value = false }
        }
    }

    // The shutter gesture outlives recompositions because pointerInput restarts only on video and
    // hasCamera, so it reads these State holders to get the current recording flag and actions.
    val recordingNow = rememberUpdatedState(camera.isRecording)
    val start = rememberUpdatedState<() -> Unit> {
        // Audio permission is checked when recording starts; a null file from the camera means
        // recording failed.
        camera.startRecording(granted(context, Manifest.permission.RECORD_AUDIO)) { file, seconds ->
            if (file != null) draft.value = StoryDraft("video", file, "video/mp4", seconds)
            else MasterToast.show("Не удалось записать видео", false)
        }
    }
    val stop = rememberUpdatedState<() -> Unit> { camera.stopRecording() }
    val photo = rememberUpdatedState<() -> Unit> {
        // Same busy guard as the gallery pick: a second tap while a photo is being taken does
        // nothing.
        if (!busy.value) {
            busy.value = true
            scope.launch { MoodCreateTakePhoto(camera, context, busy, draft).run() }
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            when {
                // A draft takes priority over every mode; the camera or editor appears again only
                // after the draft is cleared.
                current != null -> DraftPreview(current)
                mode == StoryMode.Text -> Box(
                    Modifier.fillMaxSize().background(moodBackground(background)).imePadding(),
                    contentAlignment = Alignment.Center,
                ) {
                    if (caption.isEmpty()) Text("Как настроение?", style = mFont(26f, FontWeight.SemiBold, Color.White.copy(alpha = 0.6f)))
                    // take(300) caps the text at 300 characters, and the caption field under a
                    // draft uses the same cap.
                    BasicTextField(
                        caption, { caption = it.take(300) },
                        Modifier.fillMaxWidth().padding(24.dp).semantics { contentDescription = "Текст истории" },
                        textStyle = mFont(26f, FontWeight.SemiBold, Color.White).copy(textAlign = TextAlign.Center),
                        cursorBrush = SolidColor(Color.White),
                    )
                }
                // The factory returns the camera's own previewView, so the preview and the bound
                // camera share one view.
                hasCamera -> AndroidView({ camera.previewView }, Modifier.fillMaxSize())
                else -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Нужен доступ к камере", style = mFont(17f, FontWeight.SemiBold, Color.White))
                    Text(
                        "Разрешить",
                        Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.2f))
                            .clickable { permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        style = mFont(15f, FontWeight.SemiBold, Color.White),
                    )
                }
            }

            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each button's short word goes under its sign.
                SignButton("✕", "Закрыть", mFont(22f, FontWeight.Bold, Color.White), Modifier.clickable(onClick = onDismiss))
                Spacer(Modifier.weight(1f))
                // elapsed is cut to whole seconds, so 12.8 shows as 12.
                if (current == null && camera.isRecording) {
                    Text("● ${camera.elapsed.toInt()} / 30 с", style = mFont(15f, FontWeight.SemiBold, Color(0xFFFF3B30)))
                }
                if (current == null && mode != StoryMode.Text) {
                    // Lens switching is off during recording; flipping front changes a key of the
                    // bind effect, which then binds the other lens.
                    SignButton("🔄", "Сменить", mFont(22f), Modifier.clickable(enabled = !camera.isRecording) { front = !front })
                }
            }

            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (uploading.value) {
                    // The lambda form reads uploadProgress on each frame, so the bar moves without
                    // recomposing its parent.
                    LinearProgressIndicator(progress = { uploadProgress }, modifier = Modifier.fillMaxWidth())
                    Text("Загрузка ${(uploadProgress * 100).toInt()}%", style = mFont(14f, color = Color.White))
                }
                if (current != null) {
                    BasicTextField(
                        caption, { caption = it.take(300) },
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.45f))
                            .padding(horizontal = 16.dp, vertical = 12.dp).semantics { contentDescription = "Подпись" },
                        textStyle = mFont(15f, color = Color.White),
                        cursorBrush = SolidColor(Color.White),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // uploading goes in as the busy flag, and the trailing lambda clears the
                        // caption after a retake.
                        CreateButton("Переснять", Modifier.weight(1f), !uploading.value,
                            RetakeDraftAction(current, uploading, draft, rebind, camera) { caption = "" })
                        CreateButton("Опубликовать", Modifier.weight(1f), !uploading.value) {
                            // The draft's own kind, mime and duration go to publish, so photo and
                            // video drafts upload with what was recorded.
                            publish(current.kind, current.file, current.mime, current.duration)
                        }
                    }
                } else {
                    if (mode == StoryMode.Text) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each background key draws a circle, and the selected one gets a 3 dp
                            // border instead of 1 dp.
                            MoodBackgrounds.keys.forEach { key ->
                                Box(
                                    Modifier.size(30.dp).clip(CircleShape).background(moodBackground(key))
                                        .border(if (key == background) 3.dp else 1.dp, Color.White, CircleShape)
                                        .clickable { background = key },
                                )
                            }
                        }
                        CreateButton("Опубликовать", Modifier.fillMaxWidth(), !uploading.value) {
                            publish("text", null, null, null)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                            Text(
                                "🖼", Modifier.clip(CircleShape).clickable(enabled = !busy.value && !camera.isRecording) {
                                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                                }.padding(8.dp).semantics { contentDescription = "Галерея" },
                                style = mFont(28f),
                            )
                            val video = mode == StoryMode.Video
                            // A new gesture object is made on every recomposition, but the running
                            // pointer handler keeps the one it started with; the State holders
                            // keep its values current.
                            val gesture = MoodCreateShutterGesture(video, recordingNow, start, stop, photo)
                            Box(
                                Modifier.size(76.dp).border(4.dp, Color.White, CircleShape).padding(8.dp).clip(CircleShape)
                                    .background(if (video) Color(0xFFFF3B30) else Color.White)
                                    .pointerInput(video, hasCamera) { if (hasCamera) awaitEachGesture { with(gesture) { run() } } }
                                    .semantics { contentDescription = if (video) "Запись" else "Снять" },
                            )
                            Spacer(Modifier.size(44.dp))
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        // Mode changes are blocked while recording, so a recording cannot lose its
                        // camera binding.
                        StoryMode.entries.forEach { m ->
                            Text(
                                m.title,
                                Modifier.clickable(enabled = !camera.isRecording) { mode = m },
                                style = mFont(14f, FontWeight.Bold, if (m == mode) Color.White else Color.White.copy(alpha = 0.5f)),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DraftPreview(draft: StoryDraft) {
    if (draft.kind == "video") {
        val context = LocalContext.current
        // One player is built for each draft; it loops the file and starts on its own, and its
        // disposal is handed to MoodCreateDraftPreviewDisposable.
        val player = remember(draft) {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(draft.file)))
                repeatMode = Player.REPEAT_MODE_ALL
                prepare()
                playWhenReady = true
            }
        }
        DisposableEffect(player) { MoodCreateDraftPreviewDisposable(player) }
        // Playback controls are hidden, so the preview plays like a story.
        AndroidView({ PlayerView(it).apply { useController = false; this.player = player } }, Modifier.fillMaxSize())
    } else {
        // Photo drafts are loaded from their local file and cropped to fill the screen.
        AsyncImage(model = draft.file, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun CreateButton(text: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the button shows at half alpha and ignores clicks.
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Color(0xFF3390EC) else Color(0xFF3390EC).copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = mFont(16f, FontWeight.SemiBold, Color.White)) }
}
