package ru.renberio.masters.features.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import java.util.UUID
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont

@Composable
private fun AttachSheet(
    onDismiss: () -> Unit,
    onPick: (List<PickedChatMedia>) -> Unit,
) {
    val context = LocalContext.current
    // mkdirs is a no-op when the directory already exists. This runs once per composition of the
    // sheet.
    val cameraDir = remember {
        File(context.cacheDir, "camera").apply { mkdirs() }
    }
    var pendingCamera by remember { mutableStateOf<File?>(null) }
    var cameraKind by remember { mutableStateOf<String?>(null) }

    val multiple = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { list ->
        if (list.isNotEmpty()) {
            // Only the first 10 picked items are kept, matching the limit shown in the sheet.
            // Choosing 15 passes on 10, and an empty result passes on nothing.
            onPick(list.take(10).map { PickedChatMedia(it, ChatMedia.kindOf(context, it)) })
        }
    }
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            onPick(listOf(
                PickedChatMedia(uri, ChatAttachmentType.Audio, ChatMedia.displayName(context, uri) ?: "")
            ))
        }
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraKind = null
        val file = pendingCamera
        pendingCamera = null
        if (saved && file != null) {
            onPick(listOf(
                PickedChatMedia(Uri.fromFile(file), ChatAttachmentType.Photo, file.name)
            ))
        }
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        cameraKind = null
        val file = pendingCamera
        pendingCamera = null
        if (saved && file != null) {
            onPick(listOf(
                PickedChatMedia(Uri.fromFile(file), ChatAttachmentType.Video, file.name)
            ))
        }
    }

    // getUriForFile throws for a file outside the provider's configured paths or an unknown
    // authority. That failure becomes null here. The authority must match the one declared for the
    // provider.
    fun uriFor(file: File): Uri? = runCatching {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }.getOrNull()
    fun launchCamera(kind: String) {
        // The file is recorded as pending only after its content URI resolves. If FileProvider
        // rejects it, nothing is launched and no state changes.
        val file = File(cameraDir, "${UUID.randomUUID()}.${if (kind == "video") "mp4" else "jpg"}")
        val uri = uriFor(file) ?: return
        pendingCamera = file
        try {
            if (kind == "video") captureVideo.launch(uri) else takePicture.launch(uri)
        } catch (e: Exception) {
            MasterToast.show("Камера недоступна")
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val kind = cameraKind
        cameraKind = null
        if (granted && kind != null) {
            launchCamera(kind)
        } else if (!granted) {
            MasterToast.show("Нет доступа к камере")
        }
    }

    fun camera(kind: String) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera(kind)
        } else {
            cameraKind = kind
            permission.launch(Manifest.permission.CAMERA)
        }
    }

    MAttachSheet(
        onDismiss = onDismiss,
        onPick = {
            multiple.launch("*/*")
            onDismiss()
        },
        onPickAudio = {
            document.launch(arrayOf("audio/*"))
            onDismiss()
        },
        onCameraPhoto = { camera("photo") },
        onCameraVideo = { camera("video") },
    )
}

@Composable
private fun MAttachSheet(
    onDismiss: () -> Unit,
    onPick: () -> Unit,
    onPickAudio: () -> Unit,
    onCameraPhoto: () -> Unit,
    onCameraVideo: () -> Unit,
) {
    NbSheet(title = "Прикрепить", onDismiss = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth()) {
            AttachMediaCell(icon = "photo_library", color = OrangeSystem, title = "Фото или видео", onClick = onPick)
            AttachMediaCell(icon = "music_note", color = Color(0xFF34C759), title = "Аудио", onClick = onPickAudio)
            Text(
                text = "Можно выбрать несколько. Лимит: 20 МБ и 10 файлов.",
                fontSize = 12.sp,
                lineHeight = 17.sp,
                color = SubtextColor,
                modifier = Modifier.padding(start = 56.dp, top = 2.dp, end = 16.dp, bottom = 22.dp)
            )
            AttachMediaCell(icon = "photo_camera", color = Color(0xFF007AFF), title = "Снять фото...", onClick = onCameraPhoto)
            AttachMediaCell(icon = "videocam", color = Color(0xFFFF2D55), title = "Снять видео...", onClick = onCameraVideo)
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun AttachMediaCell(
    icon: String,
    color: Color,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(29.dp).clip(RoundedCornerShape(7.dp)).background(color),
            contentAlignment = Alignment.Center
        ) {
            MIcon(icon, 17.dp, Color.White)
        }
        Column(horizontalAlignment = Alignment.Start) {
            Text(title, style = mFont(16f, color = M.c.textPrimary))
            if (subtitle != null) {
                Text(subtitle, style = mFont(12f, color = M.c.textSecondary))
            }
        }
    }
}

// Player whose HTTP requests carry the stored access token, if there is one.
@OptIn(UnstableApi::class)
fun authExoPlayer(context: android.content.Context): ExoPlayer {
    val token = TokenStore.access
    // With no stored token, requests go out without an Authorization header. The token is read
    // once here, so a player built before a token change keeps the old value.
    val headers = if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()
    val factory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(headers)
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context, factory))
        )
        .build()
}
