/*
 * Renders chat video circles and the controls for recording voice and circle messages.
 * CircleMessageView streams a circle clip through a player created per URL, keeps it muted until a
 * tap, and drives a progress ring and a countdown from a loop that polls the player every 100 ms
 * while playing; with no usable source it shows a static placeholder instead. The recording
 * composables keep no recording state of their own: they read phase, mode, drag offsets, pause
 * flag, time label and elapsed time from one shared ChatRecorder and call back into it.
 * RecordMicButton hands each touch gesture to the recorder, and RecordingBar, RecordingSendButton
 * and CircleRecordingOverlay then draw and act on whichever phase that gesture handling leaves it
 * in.
 */
package ru.renberio.masters.features.chat

import android.view.TextureView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.SendPill
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

/**
 * Shared red for the voice recording bubble, the blinking dot and the trash button, so all three
 * match.
 */
private val recRed = hex(0xE53935)

@Composable
fun CircleMessageView(circle: AttachmentMeta.CircleMeta?, diameter: Dp = 220.dp) {
    val c = M.c
    // The source is null when the circle is missing, has no URL or is flagged expired; otherwise
    // the stored URL is resolved through ApiConfig.mediaUrl.
    val s = if (circle?.expired == true) null else circle?.url?.let { ApiConfig.mediaUrl(it) }
    // Keyed on the source, so a new URL clears an earlier failure; the flag is also handed to the
    // player listener below.
    val failed = remember(s) { mutableStateOf(false) }
    // The early return means no player is ever built for an expired, missing or failed circle, or
    // while staticAnimations is set.
    if (s == null || failed.value || ChatImageLoading.staticAnimations) {
        Column(
            modifier = Modifier.size(diameter).clip(CircleShape).background(Color.Gray.copy(alpha = 0.15f)),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MIcon("videoOff", 26.dp, c.textSecondary, strokeWidth = 1.8f)
            Text("Кружок удалён", style = mFont(14f, FontWeight.SemiBold, c.textSecondary))
            Text("хранится 48 часов", style = mFont(12f, color = c.textSecondary))
        }
        return
    }
    val context = LocalContext.current
    // One player per source URL; it is prepared at once but with volume 0, so it can load before
    // the first tap without making sound.
    val player = remember(s) {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(s))
                volume = 0f // muted preview
                prepare()
            }
    }
    // All playback state is keyed on the source as well, so switching URLs starts from zero
    // instead of showing the old clip's position.
    val isPlaying = remember(s) { mutableStateOf(false) }
    val progress = remember(s) { mutableFloatStateOf(0f) }
    val current = remember(s) { mutableLongStateOf(0L) }
    val duration = remember(s) { mutableLongStateOf(0L) }
    // The listener is registered once per player, and PlayerDisposable receives both the player
    // and the listener for teardown when the effect leaves composition.
    DisposableEffect(player) {
        val listener = CircleMessagePlayerListener(player, duration, isPlaying, progress, current, failed)
        player.addListener(listener)
        PlayerDisposable(player, listener)
    }
    // progress tick while playing
    LaunchedEffect(isPlaying.value) { 
        while (isPlaying.value) {
            val d = player.duration
            current.longValue = player.currentPosition
            // The d > 0 guard covers an unknown duration, which the player reports as a negative
            // value. Example: position 3000 ms of 12000 ms gives 0.25, a 90° ring.
            progress.floatValue = if (d > 0) (current.longValue.toFloat() / d).coerceIn(0f, 1f) else 0f
            delay(100) 
        }
    }
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .pressable(scaleDown = 0.98f, onClick = {
                if (isPlaying.value) {
                    player.pause()
                    isPlaying.value = false
                } else {
                    // Before unmuting, audio attributes are set, and the player is asked to manage
                    // audio focus only while MediaAudio.busy is false.
                    player.setAudioAttributes(
                        AudioAttributes.Builder().setUsage(androidx.media3.common.C.USAGE_MEDIA)
                            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                        !MediaAudio.busy,
                    )
                    player.volume = 1f
                    player.play()
                    isPlaying.value = true
                }
            }),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)))
        // Keying on the player rebuilds the TextureView whenever the player is replaced, so the
        // new player is attached to a fresh surface.
        key(player) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
            )
        }
        // progress ring
        Canvas(modifier = Modifier.size(diameter - 6.dp)) {
            // The arc is inset by half the stroke width on every side so the round stroke is not
            // cut off at the canvas edge.
            val px = 3.dp.toPx()
            drawArc(
                Color.White.copy(alpha = 0.85f),
                startAngle = -90f,
                sweepAngle = progress.floatValue * 360f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(px / 2, px / 2),
                size = androidx.compose.ui.geometry.Size(size.width - px, size.height - px),
                style = Stroke(px, cap = StrokeCap.Round),
            )
        }
        if (!isPlaying.value) {
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) { MIconWord("play", "Пуск", 22.dp, Color.White, 2.6f) }
        }
        // duration bubble at the bottom-left, counts down during playback
        val totalSec = circle?.duration ?: Math.round(duration.longValue / 1000.0).toInt()
        if (totalSec > 0) {
            // Counts down once playback has started or progress is non-zero, using whole elapsed
            // seconds and never going below 0. Example: total 12, position 4500 ms gives 12 - 4 =
            // 8, shown as "0:08".
            val remaining =
                if (isPlaying.value || progress.floatValue > 0f) max(0, totalSec - (current.longValue / 1000).toInt())
                else totalSec
            Text(
                text = String.format(Locale.US, "%d:%02d", remaining / 60, remaining % 60),
                style = mFont(12f, FontWeight.SemiBold, Color.White).copy(fontFeatureSettings = "tnum"),
                modifier =
                    Modifier.align(Alignment.BottomStart)
                        .padding(start = 14.dp, bottom = 14.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
            )
        }
    }
}

/** Hold-to-record mic (voice) or video (circle) button with slide-to-lock. */
@Composable
fun RecordMicButton(recorder: ChatRecorder, enabled: Boolean) {
    val c = M.c
    // All visible state comes from the recorder, so this button recomposes as the gesture handling
    // changes phase and drag offsets.
    val active = recorder.isActive
    val holding = recorder.phase == ChatRecorder.Phase.Holding
    val enter = scaleIn() + fadeIn()
    val exit = scaleOut() + fadeOut()
    Box(
        modifier =
            Modifier.size(38.dp)
                .pointerInput(enabled) {
                    // pointerInput is keyed on enabled, so toggling it restarts the handler, and a
                    // disabled button installs no gesture loop.
                    if (!enabled) return@pointerInput
                    // Each gesture is handed to awaitRecordGesture together with the recorder.
                    awaitEachGesture { awaitRecordGesture(recorder) }
                },
        contentAlignment = Alignment.Center,
    ) {
        AnimatedVisibility(visible = !active, enter = enter, exit = exit) {
            MIconWord(if (recorder.mode == ChatRecorder.Mode.Circle) "video" else "mic",
                if (recorder.mode == ChatRecorder.Mode.Circle) "Видео" else "Голос", 20.dp, c.textSecondary)
        }
        if (holding) {
            // the rounded "lock" pill rides up with the finger while holding
            val pillY = (-80f + kotlin.math.max(recorder.dragY, -70f) * 0.3f).dp
            Column(
                modifier =
                    Modifier
                        .offset(y = pillY - 16.dp)
                        .width(38.dp)
                        .heightIn(min = 70.dp)
                        .shadow(elevation = 4.dp, shape = CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.15f),
                spotColor = Color.Black.copy(alpha = 0.15f)
            )
                        .clip(CircleShape)
                        .background(c.bubbleIn)
                        .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MIcon("lock", 15.dp, c.textSecondary, strokeWidth = 2.2f)
                MIcon("chevUp", 12.dp, c.textSecondary, strokeWidth = 3f)
            }
        }
        AnimatedVisibility(visible = active, enter = enter, exit = exit) {
            // The large bubble follows the finger only while holding; once locked it snaps back to
            // the button centre.
            Box(
                modifier =
                    Modifier
                        .offset(
                            x = if (holding) recorder.dragX.dp else 0.dp,
                            y = if (holding) recorder.dragY.dp else 0.dp,
                        )
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(if (recorder.mode == ChatRecorder.Mode.Circle) c.accent1 else recRed),
                contentAlignment = Alignment.Center,
            ) { MIcon(if (recorder.mode == ChatRecorder.Mode.Circle) "video" else "mic", 26.dp, Color.White, strokeWidth = 2.4f) }
        }
    }
}

/** Recording bar replacing the input row: red blinking dot, timer, slide-to-cancel. */
@Composable
fun RecordingBar(recorder: ChatRecorder, modifier: Modifier = Modifier) {
    val c = M.c
    // Opacity swings from 1 to 0.2 over 600 ms and back, without stopping, for as long as the bar
    // is shown.
    val blink by rememberInfiniteTransition(label = "rec").animateFloat(
        1f, 0.2f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "blink"
    )
    val locked = recorder.phase == ChatRecorder.Phase.Locked
    Row(
        modifier = modifier.heightIn(min = 36.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The trash button appears only when locked; while holding, cancelling is done by sliding
        // left instead.
        if (locked) {
            Box(
                modifier = Modifier.size(36.dp).pressable(onClick = { recorder.cancel() }),
                contentAlignment = Alignment.Center,
            ) { MIconWord("trash", "Удалить", 16.dp, recRed) }
        }
        Box(
            modifier =
                Modifier.size(9.dp)
                    .alpha(if (recorder.paused) 1f else blink)
                    .clip(CircleShape)
                    .background(recRed)
        )
        Text(text = recorder.timeLabel, style = mFont(16f, color = c.textPrimary).copy(fontFeatureSettings = "tnum"))
        Spacer(Modifier.weight(1f).width(4.dp))
        if (locked) {
            // A pause toggle is offered only in voice mode.
            if (recorder.mode == ChatRecorder.Mode.Voice) {
                Box(
                    modifier = Modifier.size(36.dp).pressable(onClick = { recorder.togglePause() }),
                    contentAlignment = Alignment.Center,
                ) {
                    MIconWord(if (recorder.paused) "mic" else "pause", if (recorder.paused) "Запись" else "Пауза", 14.dp, c.accent1, 2.6f)
                }
            }
            Text(
                text = if (recorder.paused) "Пауза" else "Запись закреплена",
                style = mFont(13f, color = c.textSecondary),
                maxLines = 1,
            )
        } else {
            Row(
                modifier = Modifier.offset(x = (recorder.dragX * 0.5f).dp).alpha(1f - min(1f, -recorder.dragX / 110f) * 0.7f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MIcon("chevLeft", 14.dp, c.textSecondary, strokeWidth = 2.4f)
                Text(
                    text = if (recorder.mode == ChatRecorder.Mode.Circle) "Влево — отмена · вверх — закрепить" else "Влево — отмена",
                    style = mFont(14f, color = c.textSecondary),
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun RecordingSendButton(recorder: ChatRecorder) {
    // Tapping the send pill calls finish(true) on the recorder.
    Box(modifier = Modifier.height(38.dp).pressable(onClick = { recorder.finish(true) }), contentAlignment = Alignment.Center) {
        SendPill("up", "Отправить")
    }
}

/** Fullscreen "selfie mode" while recording a circle. */
@Composable
fun CircleRecordingOverlay(recorder: ChatRecorder) {
    // The overlay is visible only in circle mode and only while holding or locked.
    AnimatedVisibility(
        visible =
            recorder.mode == ChatRecorder.Mode.Circle &&
                (recorder.phase == ChatRecorder.Phase.Holding || recorder.phase == ChatRecorder.Phase.Locked),
        enter = androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.fadeOut(),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier.size(260.dp).clip(CircleShape).background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                // The camera preview view comes from the recorder's camera and is created once by
                // the factory.
                AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx -> recorder.camera.previewFor(ctx) })
            }
            Canvas(modifier = Modifier.size(272.dp)) {
                val px = 4.dp.toPx()
                drawArc(
                    Color.White,
                    startAngle = -90f,
                    sweepAngle = (recorder.elapsed / 60f).coerceAtMost(1f) * 360f,
                    useCenter = false,
                    topLeft = androidx.compose.ui.geometry.Offset(px / 2, px / 2),
                    size = androidx.compose.ui.geometry.Size(size.width - px, size.height - px),
                    style = Stroke(px, cap = StrokeCap.Round),
                )
            }
        }
    }
}
