package ru.renberio.masters.features.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.mFont

@Composable
fun ChatAudioFileView(
    message: ChatMessage,
    accentColor: Color,
    secondaryColor: Color,
) {
    // Without an attachment URL, nothing is rendered.
    val attachmentUrl = message.attachmentUrl ?: return
    val meta = message.attachmentMeta
    val context = LocalContext.current
    // Keyed on the URL, so a different attachment gets a fresh player. The effect below disposes
    // the old one when the URL changes or the view leaves composition.
    val player = remember(attachmentUrl) { VoicePlayerModel() }
    DisposableEffect(attachmentUrl) {
        onDispose { player.dispose() }
    }
    // Poll the playback position while playing.
    LaunchedEffect(player.isPlaying) {
        while (player.isPlaying) {
            player.tick()
            delay(200)
        }
    }
    // Once playback has started, the progress row stays visible while paused (progress > 0).
    // Before the first play, only metadata is shown.
    val hasTrack = player.isPlaying || player.progress > 0.0
    val displayName = meta?.name?.takeIf { it.isNotBlank() } ?: "Аудио"
    Row(
        modifier = Modifier
            .padding(top = 2.dp)
            .widthIn(min = 200.dp, max = 260.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(accentColor)
                .clickable { player.toggle(context, attachmentUrl) },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(15.dp)) {
                val w = size.width
                val h = size.height
                // Pause glyph: two bars, each 28% of the width, starting at 12% and 60%. Play
                // glyph: a triangle from 20% to the right edge, pointing at mid-height.
                if (player.isPlaying) {
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(w * 0.12f, 0f),
                        size = Size(w * 0.28f, h),
                        cornerRadius = CornerRadius(1.5f),
                    )
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(w * 0.60f, 0f),
                        size = Size(w * 0.28f, h),
                        cornerRadius = CornerRadius(1.5f),
                    )
                } else {
                    val path = Path().apply {
                        moveTo(w * 0.2f, 0f)
                        lineTo(w, h / 2)
                        lineTo(w * 0.2f, h)
                        close()
                    }
                    drawPath(path, Color.White)
                }
            }
        }
        // With fill = false the column takes only the width it needs, within the row's 200–260 dp
        // bounds.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = displayName,
                style = mFont(15f, FontWeight.SemiBold, M.c.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (hasTrack) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(secondaryColor.copy(alpha = 0.30f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = player.progress.toFloat().coerceIn(0f, 1f))
                            .height(3.dp)
                            .background(accentColor),
                    )
                }
                // Falls back to the metadata duration until the player reports a positive
                // duration.
                val totalAudio = if (player.duration > 0) player.duration else meta?.duration
                Text(
                    text = "${mediaClock(player.currentTime)} / ${mediaClock(totalAudio)}",
                    style = mFont(13f, color = secondaryColor).copy(
                        fontFeatureSettings = "tnum",
                    ),
                )
            } else {
                // Missing values are dropped, and so is an empty size string. If nothing is left,
                // no caption line is drawn.
                val parts = listOfNotNull(
                    meta?.duration?.let(::mediaClock),
                    meta?.size?.let(::mediaSize)?.takeIf { it.isNotEmpty() },
                )
                if (parts.isNotEmpty()) {
                    Text(
                        text = parts.joinToString(" · "),
                        style = mFont(13f, color = secondaryColor).copy(
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            }
        }
    }
}

/**
 * downloading wins over overlay. The overlay variant draws a white arrow for use on top of media,
 * and the plain variant uses the secondary-colored icon.
 */
@Composable
private fun inlineDownloadContent(downloading: Boolean = false, overlay: Boolean = false) {
    val iconModifier = if (overlay) Modifier.size(22.dp) else Modifier.size(18.dp)
    when {
        downloading -> CircularProgressIndicator(
            modifier = iconModifier,
            strokeWidth = if (overlay) 2.dp else 1.6.dp,
            color = if (overlay) Color.White else M.c.textSecondary,
        )

        overlay -> Canvas(modifier = iconModifier) {
            // Arrow: a shaft from 20% to 80% of the height, plus two strokes meeting at its bottom
            // tip.
            val sw = 1.8.dp.toPx()
            drawLine(Color.White, Offset(size.width * 0.5f, size.height * 0.2f), Offset(size.width * 0.5f, size.height * 0.8f), sw, StrokeCap.Round)
            drawLine(Color.White, Offset(size.width * 0.2f, size.height * 0.5f), Offset(size.width * 0.5f, size.height * 0.8f), sw, StrokeCap.Round)
            drawLine(Color.White, Offset(size.width * 0.8f, size.height * 0.5f), Offset(size.width * 0.5f, size.height * 0.8f), sw, StrokeCap.Round)
        }

        else -> ChatIcon(
            "download",
            iconModifier,
            M.c.textSecondary,
            strokeWidth = 1.8.dp,
        )
    }
}
