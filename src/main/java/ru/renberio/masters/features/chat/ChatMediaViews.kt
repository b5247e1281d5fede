package ru.renberio.masters.features.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import kotlin.math.sin

private val videoDark = hex(0x2B3440)

/** Таймкод в углу кадра. Моноширинные цифры → не юлит. */
@Composable
private fun DurationBadge(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        style = mFont(12f, FontWeight.SemiBold, Color.White).copy(
            fontFeatureSettings = "tnum"
        ),
        modifier = modifier
            .padding(6.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(0.5f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/** Полупрозрачная круглая «play»-кнопка. Рисуем треугольник сами — без атом-иконки. */
@Composable
fun PlayCircle(size: Dp = 44.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Color.Black.copy(0.5f)), Alignment.Center) {
        // The triangle box is 36% of the circle: 15.84dp at 44dp, 19.44dp at 54dp.
        Canvas(Modifier.size(size * 0.36f)) {
            val w = this.size.width; val h = this.size.height
            val p = Path().apply {
                // The left edge is inset to 18% of the width, so the triangle spans 0.18w..w
                // horizontally.
                moveTo(w * 0.18f, 0f)
                lineTo(w, h / 2f)
                lineTo(w * 0.18f, h)
                close()
            }
            drawPath(p, Color.White)
        }
    }
}

/** Фолбэк, когда прев’ю не вышло: тёмный квадрат с крупным play по центру.
 *  Высота фиксированная (реакция и клейкая дата якорятся к ней). */
@Composable
fun VideoFallback(h: Dp, bc: MxBubbleCorners, hasCaption: Boolean) {
    Box(
        Modifier.fillMaxWidth().height(h).clip(bc.photoShape(hasCap = hasCaption)).background(videoDark),
        Alignment.Center,
    ) { PlayCircle(size = 54.dp) }
}

/** Вспышка последней секунды для circle-видео. */
@Composable
private fun ExpiringFlash(window: Float) {
    // Layer alpha follows window, so at 0 the flash is invisible. The white wash below also scales
    // by window, so it fades faster than the red.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = window }.drawBehind {
        // sin stays within -1..1, so the red rect shrinks to 94–98% of the box and stays centred.
        // At window = 0.5, sin(11) ≈ -1, giving 0.94.
        val breathe = 0.96f + sin(window * 22f) * 0.02f
        val w = size.width * breathe; val h = size.height * breathe
        drawRect(Color(0xFFFF5252), Offset((size.width - w) / 2f, (size.height - h) / 2f), Size(w, h),
            blendMode = BlendMode.Overlay)
        drawRect(Color.White.copy(alpha = 0.35f * window), blendMode = BlendMode.Plus)
    })
}
