package ru.renberio.masters.features.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.hex

// Attachment bottom sheet: creates the capture and media launchers,
// then lays out the gallery, camera and audio entries.
@Composable
internal fun AttachSheet(
    onMedia: (List<PickedChatMedia>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // mkdirs runs once per composition so the capture file's parent directory exists before the
    // camera writes to it.
    val camDir = remember { File(context.cacheDir, "camera").apply { mkdirs() } }
    var captureFile by remember { mutableStateOf<File?>(null) }
    var pendingCamera by remember { mutableStateOf<String?>(null) }
    // The picker caps the selection at 10, matching the "до 10" label.
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris -> onMediaPicked(onMedia, context, uris) }
    // Capture may report success yet leave an empty file, so only a non-empty captureFile is
    // passed on. This relies on captureFile having been set before launch.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        captureFile?.takeIf { ok && it.length() > 0 }?.let { file ->
            uriFor(context, file)?.let { onMedia(listOf(PickedChatMedia(it, ChatAttachmentType.Image))) }
        }
    }
    val video = rememberLauncherForActivityResult(CaptureVideoLimited()) { ok ->
        captureFile?.takeIf { ok && it.length() > 0 }?.let { file ->
            uriFor(context, file)?.let { onMedia(listOf(PickedChatMedia(it, ChatAttachmentType.Video))) }
        }
    }
    // GetContent yields one uri, or null if the user cancels.
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onContentPicked(onMedia, context, uri)
    }
    // The grant callback cannot receive the kind, so it reads the kind stashed by camera() and
    // clears it at once. A null kind means no capture was requested, and a denial launches
    // nothing.
    val camPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val kind = pendingCamera
        pendingCamera = null
        if (!granted || kind == null) return@rememberLauncherForActivityResult
        // This builds the same name as camera(), for example "video_<millis>.mp4". Any kind other
        // than "video" gets ".jpg".
        val file = File(camDir, "${kind}_${System.currentTimeMillis()}.${if (kind == "video") "mp4" else "jpg"}")
        captureFile = file
        // If uriFor returns null, nothing is launched, and captureFile still points at the unused
        // file.
        uriFor(context, file)?.let { uri -> if (kind == "video") video.launch(uri) else photo.launch(uri) }
    }
    // Launches the capture when CAMERA is already granted. Otherwise it records the kind and asks
    // first, and the permission callback then finishes the launch.
    fun camera(kind: String) {
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val file = File(camDir, "${kind}_${System.currentTimeMillis()}.${if (kind == "video") "mp4" else "jpg"}")
            captureFile = file
            uriFor(context, file)?.let { uri -> if (kind == "video") video.launch(uri) else photo.launch(uri) }
        } else {
            pendingCamera = kind
            camPermission.launch(Manifest.permission.CAMERA)
        }
    }

    ChatSheet(onDismiss) {
        SheetHeader("Прикрепить", onDismiss)
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(M.c.surface),
        ) {
            AttachMediaCell("image", hex(0x3390ECL), "Галерея", "до 10 фото и видео", {
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            })
            Box(
                Modifier
                    .padding(start = 55.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(M.c.separator),
            )
            AttachMediaCell("camera", hex(0x8E8E93L), "Камера — фото", onClick = { camera("photo") })
            Box(
                Modifier
                    .padding(start = 55.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(M.c.separator),
            )
            AttachMediaCell("video", hex(0xFF3B30L), "Камера — видео", "до 2 минут", {
                camera("video")
            })
            Box(
                Modifier
                    .padding(start = 55.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(M.c.separator),
            )
            AttachMediaCell("music", hex(0xFF9500L), "Аудио", "mp3, m4a и другие, до 30 МБ", {
                audio.launch("audio/*")
            })
        }
        Spacer(Modifier.height(24.dp))
    }
}
