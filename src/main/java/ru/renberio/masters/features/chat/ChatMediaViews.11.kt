package ru.renberio.masters.features.chat

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont

// ====================================================================
// Видео — авторизованное воспроизведение + поиск.
// ====================================================================

@Composable
fun ChatVideoPage(
    video: ChatVideoRef,
    autoLoad: Boolean,
    showControls: Boolean,
    onTap: () -> Unit,
) {
    val context = LocalContext.current
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = interaction, indication = null, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // No player is created on this branch. Only the poster is shown, with a spinner while
        // processing or a play circle otherwise, and the early return skips all playback state
        // below.
        if (video.processing || !autoLoad || !ChatImageLoading.enabled) {
            video.poster?.let {
                AuthenticatedImage(it, Modifier.fillMaxWidth().heightIn(max = 600.dp), true)
            }
            if (video.processing) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChatSpinner(32.dp, Color.White, 2.5.dp)
                    Text("Обработка видео…", style = mFont(15f, FontWeight.SemiBold, Color.White))
                }
            } else {
                PlayCircle(56.dp)
            }
            return@Box
        }

        // Плеер пересоздаётся при смене пути видео.
        val player = remember(video.path) {
            context.authExoPlayer().apply {
                setMediaItem(MediaItem.fromUri(ApiConfig.mediaUrl(video.path)))
                // The second argument is handleAudioFocus. It is read once at creation, so while
                // MediaAudio.busy is true this player never manages audio focus.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    !MediaAudio.busy,
                )
                prepare()
                playWhenReady = true
            }
        }

        // Starts as true to match playWhenReady, so no play circle flashes before the first
        // onIsPlayingChanged callback.
        var isPlaying by remember { mutableStateOf(true) }
        var firstFrameRendered by remember { mutableStateOf(false) }
        var isError by remember { mutableStateOf(false) }
        var current by remember { mutableLongStateOf(0L) }
        // Seeded from the video's duration in seconds, converted to milliseconds. For example,
        // 12.5 becomes 12500, and null becomes 0. It is replaced once the player reports
        // STATE_READY.
        var duration by remember { mutableLongStateOf(((video.duration ?: 0.0) * 1000).toLong()) }
        var dragFraction by remember { mutableStateOf<Float?>(null) }

        DisposableEffect(player) {
            val listener = object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) { isPlaying = playing }
                override fun onRenderedFirstFrame() { firstFrameRendered = true }
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_READY -> {
                            isError = false
                            // Non-positive values, such as an unset duration, are ignored, so the
                            // seeded value stays in place.
                            player.duration.takeIf { it > 0 }?.let { duration = it }
                        }
                        else -> {}
                    }
                }
                override fun onPlayerError(error: PlaybackException) { isError = true }
            }
            player.addListener(listener)
            // The listener is removed before release, and the player must not be used after this.
            onDispose { player.removeListener(listener); player.release() }
        }
        LaunchedEffect(player) {
            while (true) {
                // Polling is skipped while the slider is dragged, so the thumb is not pulled back
                // to the playback position. At 200 ms this gives five updates per second.
                if (dragFraction == null) current = player.currentPosition
                delay(200)
            }
        }

        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; setShutterBackgroundColor(android.graphics.Color.TRANSPARENT); layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); this.player = player } },
            modifier = Modifier.fillMaxSize(),
        )

        // The shutter is transparent, so the poster stays on top until the first frame is drawn,
        // to avoid an empty frame.
        if (!firstFrameRendered) {
            video.poster?.let {
                AuthenticatedImage(it, Modifier.fillMaxWidth().heightIn(max = 600.dp), true)
            }
        }

        when {
            isError -> {
                Text(
                    "Не удалось воспроизвести видео",
                    style = mFont(15f, FontWeight.SemiBold, Color.White),
                    textAlign = TextAlign.Center,
                )
            }
            !isPlaying -> {
                Box(
                    Modifier.clickable {
                        // isPlaying is set right away so the overlay switches at once. The
                        // listener then corrects it if playback does not start.
                        player.play()
                        isPlaying = true
                    },
                    contentAlignment = Alignment.TopStart,
                ) { PlayCircle(56.dp) }
            }
            // Во время воспроизведения показываем паузу только когда панель на экране.
            showControls -> {
                Box(
                    Modifier.size(56.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)).clickable {
                        player.pause(); isPlaying = false
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    MIcon("pause", 24.dp, Color.White, 2.4f)
                }
            }
        }

        if (showControls) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 110.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // While dragging, the time is derived from the slider fraction. For example, 0.25
                // of 80000 ms shows 20000 ms (0:20).
                val displayMs = dragFraction?.let { (duration * it).toLong() } ?: current
                Text(
                    mediaClock(displayMs / 1000.0),
                    style = mFont(13f, color = Color.White).copy(fontFeatureSettings = "tnum"),
                )
                // If the duration is 0, the slider is held at 0 to avoid dividing by zero.
                // Otherwise the ratio is clamped to 0..1.
                Slider(
                    value = if (duration > 0) (displayMs.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                    onValueChange = { dragFraction = it },
                    onValueChangeFinished = {
                        dragFraction?.let {
                            // The seek happens only when the drag ends. Clearing dragFraction
                            // afterwards lets position polling resume.
                            player.seekTo((it * duration).toLong())
                        }
                        dragFraction = null
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                    ),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    mediaClock(duration / 1000.0),
                    style = mFont(13f, color = Color.White).copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}
