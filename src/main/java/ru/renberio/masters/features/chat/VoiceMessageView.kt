/*
 * Draws a chat voice bubble whose player is created per path, polled while it plays, and stopped
 * when the bubble leaves composition. A tap toggles playback. The bar highlighting and time text
 * are read from the player on each recomposition. The glyph and label also follow the player,
 * unless a non-null playing argument is passed.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.mFont

/**
 * Fixed heights in dp of the 17 waveform bars; the list size also tells activeBars how many bars
 * to spread progress across.
 */
private val barHeights = listOf(6, 13, 8, 17, 10, 19, 7, 14, 9, 16, 6, 12, 7, 15, 9, 13, 6)

/** Voice bubble: play/pause button, waveform bars and time label. */
@Composable
fun VoiceMessageView(path: String, playing: Boolean? = null) {
    val ctx = LocalContext.current
    // Keyed on path, so a new path gets a fresh player instead of reusing the old one's state.
    val player = remember(path) { VoicePlayerModel() }
    // Stop the player when this attachment leaves composition.
    DisposableEffect(path) { onDispose { player.stop() } }
    val isPlaying = player.isPlaying
    // Restarts whenever isPlaying flips; while playing, the loop calls tick every 200 ms and ends
    // on its own once the player reports it has stopped.
    LaunchedEffect(isPlaying) {
        while (player.isPlaying) { player.tick(); delay(200) }
    }
    val c = M.c
    val accent = c.accent1
    // A non-null playing argument overrides the player's state; true selects the two-bar glyph and
    // the Пауза label.
    val stopped = playing ?: player.isPlaying

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // 28dp is too small for a word under the glyph: the circle is a pill with the word beside it.
        Row(
            Modifier.height(28.dp).clip(CircleShape).background(accent.copy(alpha = 0.15f))
                .clickable { player.toggle(ctx, path) }.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(Modifier.size(12.dp)) {
                val w = size.width
                val h = size.height
                if (stopped) {
                    // Two bars of 28% width each, placed at 12% and 60%, leaving a gap between 40%
                    // and 60% of the 12dp square.
                    drawRoundRect(accent, topLeft = Offset(w * 0.12f, 0f), size = Size(w * 0.28f, h), cornerRadius = CornerRadius(1.5f, 1.5f))
                    drawRoundRect(accent, topLeft = Offset(w * 0.6f, 0f), size = Size(w * 0.28f, h), cornerRadius = CornerRadius(1.5f, 1.5f))
                } else {
                    // Triangle from 15% across to the right edge, with its tip at half height.
                    val p = Path().apply { moveTo(w * 0.15f, 0f); lineTo(w, h / 2); lineTo(w * 0.15f, h); close() }
                    drawPath(p, accent)
                }
            }
            Text(if (stopped) "Пауза" else "Пуск", style = mFont(11f, FontWeight.Medium, accent), maxLines = 1)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            // Bars with an index below this count are drawn in the accent color; for example, 5
            // colors bars 0 to 4 and leaves the other 12 grey.
            val active = player.activeBars(barHeights.size)
            barHeights.forEachIndexed { i, h ->
                Box(
                    Modifier.size(3.dp, h.dp).clip(RoundedCornerShape(50))
                        .background(if (i < active) accent else M.c.textSecondary.copy(alpha = 0.3f)),
                )
            }
        }

        Text(
            player.getTimeLabel(),
            style = mFont(11f, color = M.c.textSecondary).copy(fontFeatureSettings = "tnum"),
        )
    }
}
