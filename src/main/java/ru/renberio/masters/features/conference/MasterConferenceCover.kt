package ru.renberio.masters.features.conference

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.MTheme
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.chat.ConferenceSessionItem
import ru.renberio.masters.features.chat.MasterConferences

/**
 * Полноэкранная обложка идущей конференции поверх вкладок, пока открыта
 * [MasterConferences.session]: участники, микрофон, камера, показ экрана, выход.
 * Пока обложка в композиции, список конференций опрашивается.
 */
@Composable
fun MasterConferenceCover() {
    LaunchedEffect(Unit) { MasterConferences.startPolling() }
    val item = MasterConferences.session ?: return
    // A new session item gets a fresh room and fresh remembered state.
    key(item) {
        MTheme("dark") { ConferenceCoverContent(item) }
    }
}

@Composable
private fun ConferenceCoverContent(item: ConferenceSessionItem) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { ConferenceSession(ctx, item) }
    // Set by the leave button, so dispose does not leave a second time.
    val closing = remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }

    DisposableEffect(session) { onDispose { if (!closing.value) session.leave() } }
    // Room getters are not snapshot state: every room event bumps the session.
    LaunchedEffect(session) { session.room.events.collect { session.bump() } }
    LaunchedEffect(item.conferenceId) {
        recording = runCatching { ConfApi.detail(item.conferenceId).recording }.getOrDefault(false)
    }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        scope.launch { session.connect(ok) }
    }
    // The camera toggles after the dialog whatever the answer; a refusal ends as errorText.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        scope.launch { session.toggleCamera() }
    }
    val screenCapture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch { session.setScreen(true, result.data) }
    }
    LaunchedEffect(session) {
        if (granted(ctx, Manifest.permission.RECORD_AUDIO)) session.connect(true)
        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
    BackHandler {}

    // Read so that the room getters below are re-read after each bump.
    session.tick
    val connected = session.phase == ConferenceSession.Phase.Connected
    val local = session.room.localParticipant
    val people = session.people
    val leave = {
        closing.value = true
        session.leave()
        MasterConferences.closeSession()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(hex(0x1C2B3A), hex(0x0E1621)))),
    ) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Text(
                item.title, modifier = Modifier.padding(horizontal = 24.dp),
                style = mFont(22f, FontWeight.SemiBold, Color.White), textAlign = TextAlign.Center,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            val status = when (val p = session.phase) {
                ConferenceSession.Phase.Connecting -> "Подключение…"
                ConferenceSession.Phase.Connected -> ConfFormat.people(people.size) + if (recording) " · идёт запись" else ""
                is ConferenceSession.Phase.Failed -> p.text
            }
            Text(status, style = mFont(15f, color = Color.White.copy(alpha = 0.7f)))
            session.errorText?.let {
                Text(
                    it, modifier = Modifier.padding(horizontal = 24.dp),
                    style = mFont(14f, color = hex(0xFF9F0A)), textAlign = TextAlign.Center,
                )
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(people, key = { it.identity?.value ?: it.hashCode().toString() }) { p ->
                    ParticipantTile(session, p)
                }
            }

            Row(
                Modifier.padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ControlButton(if (local.isMicrophoneEnabled) "mic" else "micOff", "Микрофон", on = local.isMicrophoneEnabled, enabled = connected) {
                    scope.launch { session.toggleMic() }
                }
                ControlButton(
                    if (local.isCameraEnabled) "video" else "videoOff", "Камера",
                    on = local.isCameraEnabled, enabled = connected,
                ) {
                    if (local.isCameraEnabled || granted(ctx, Manifest.permission.CAMERA)) scope.launch { session.toggleCamera() }
                    else cameraPermission.launch(Manifest.permission.CAMERA)
                }
                if (local.isCameraEnabled) {
                    ControlButton("camera", "Сменить камеру", "Сменить", on = true, enabled = connected) { session.flipCamera() }
                }
                ControlButton("monitor", "Показ экрана", "Экран", on = session.screenOn, enabled = connected) {
                    if (session.screenOn) scope.launch { session.setScreen(false, null) }
                    else {
                        val mpm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                        if (mpm != null) screenCapture.launch(mpm.createScreenCaptureIntent())
                    }
                }
                // Выйти из конференции.
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(hex(0xFF3B30))
                        .pressable { leave() }
                        .semantics { contentDescription = "Выйти" },
                    contentAlignment = Alignment.Center,
                ) {
                    MIconWord("phoneOff", "Выйти", 24.dp, Color.White, wordSize = 10f)
                }
            }
        }
    }
}

@Composable
private fun ParticipantTile(session: ConferenceSession, p: Participant) {
    // Called with the same objects each time: read tick so the tile itself follows the session's changes.
    session.tick
    val video = p.getTrackPublication(Track.Source.CAMERA)?.takeIf { !it.muted }?.track as? VideoTrack
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.1f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (video != null) {
            var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }
            AndroidView(
                factory = { TextureViewRenderer(it).also { r -> session.room.initVideoRenderer(r); renderer = r } },
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)),
            )
            DisposableEffect(video, renderer) {
                val r = renderer
                r?.let { video.addRenderer(it) }
                onDispose { r?.let { video.removeRenderer(it) } }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                session.displayName(p), modifier = Modifier.weight(1f),
                style = mFont(16f, FontWeight.SemiBold, Color.White), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            val mic = p.getTrackPublication(Track.Source.MICROPHONE)?.muted == false
            MIcon(if (mic) "mic" else "micOff", 18.dp, Color.White, strokeWidth = 2f, modifier = Modifier.alpha(if (mic) 1f else 0.35f))
        }
    }
}

@Composable
private fun ControlButton(icon: String, label: String, word: String = label, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(if (on) Color.White else Color.White.copy(alpha = 0.16f))
            .alpha(if (enabled) 1f else 0.5f)
            .pressable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        MIconWord(icon, word, 20.dp, if (on) hex(0x1C2B3A) else Color.White, wordSize = 8.5f)
    }
}

private fun granted(ctx: Context, permission: String) =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
