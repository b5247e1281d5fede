/*
 * Draws income bars on a 130dp canvas with one equal-width slot per bar, each holding its label at
 * the bottom, the bar above it and a shortened value on top. Bar heights scale against the largest
 * value, which is never below 1.0. Each bar grows in by a spring animation, and each starts a
 * little later than the one before. The animations come from a fixed pool indexed by bar position.
 */
package ru.renberio.masters.features.analytics

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.home.tnum
import java.util.Locale

/**
 * Size of the animation pool; bars at index 15 and later all share the last animation.
 */
private const val MAX_BARS = 16

/** Бар-чарт выручки: столбики растут при появлении, значение выводится над столбиком. */
@Composable
fun IncomeBars(bars: List<IncomeBar>, animate: Boolean = true) {
    val c = M.c

    val measurer = rememberTextMeasurer()

    val valueStyle = mFont(11f, color = c.textSecondary).tnum()
    val labelStyle = mFont(11f, color = c.textSecondary)

    // Remembered once, so later changes to animate or to the bar count do not rebuild the pool;
    // with animate false every bar starts at full height.
    val grow = remember { List(MAX_BARS) { Animatable(if (animate) 0.01f else 1f) } }
    // Runs once when the chart enters composition; bar i waits i×50 ms, so the sixth bar starts
    // after 250 ms.
    LaunchedEffect(Unit) {
        grow.forEachIndexed { i, a -> launch { delay(i * 50L); a.animateTo(1f, spring(0.85f, 109.7f)) } }
    }

    // The 1.0 floor keeps the division below finite for empty or all-zero lists; values 500 and
    // 2000 give 2000.
    val maxV = maxOf(bars.maxOfOrNull { it.value } ?: 0.0, 1.0)

    Canvas(modifier = Modifier.fillMaxWidth().height(130.dp)) {
        if (bars.isEmpty()) return@Canvas
        val gap = 8.dp.toPx()
        val n = bars.size
        // Example: width 300px, gap 8px, four bars: (300−24)/4 = 69px per slot.
        val slot = (size.width - gap * (n - 1)) / n
        val labelH = 4.dp.toPx()

        // At least 1px, so a very narrow slot still yields valid constraints.
        val constraints = Constraints(maxWidth = slot.toInt().coerceAtLeast(1))

        bars.forEachIndexed { i, bar ->
            val x = i * (slot + gap)
            // период под столбиком
            val lab = measurer.measure(bar.label, style = labelStyle, maxLines = 1, overflow = TextOverflow.Clip, softWrap = false, constraints = constraints)
            val baselineY = size.height - lab.size.height
            // центрируем подпись в слоте
            drawText(lab, topLeft = Offset(x + (slot - lab.size.width) / 2f, baselineY))
            // столбик
            val hPx = maxOf(3.dp.toPx(), 96.dp.toPx() * (bar.value / maxV).toFloat())
            val animH = hPx * grow[minOf(i, MAX_BARS - 1)].value
            val barTop = baselineY - labelH
            val color = if (bar.current) c.statusDone else c.accent1
            // Radius is capped at 6dp and at half the bar's height and width, so short bars stay
            // valid.
            drawRoundRect(
                color = color,
                topLeft = Offset(x, barTop - animH),
                size = Size(slot, animH),
                cornerRadius = CornerRadius(minOf(6.dp.toPx(), minOf(animH / 2f, slot / 2f))),
            )
            // значение «N,N» над столбиком
            val vt = short(bar.value)
            if (vt.isNotEmpty()) {
                val vl = measurer.measure(vt, style = valueStyle, maxLines = 1, softWrap = false)
                // Uses the final height hPx rather than animH, so the value stays at its end
                // position while the bar grows.
                drawText(vl, topLeft = Offset(x + (slot - vl.size.width) / 2f, barTop - hPx - labelH - vl.size.height))
            }
        }
    }
}

/**
 * Shows thousands: 2500 gives "2,5" and 12600 gives "13"; Locale.US fixes a dot, which is then
 * swapped for a comma.
 */
private fun short(v: Double): String {
    if (v <= 0) return ""
    val k = v / 1_000.0
    return if (k >= 10) "${Math.round(k)}" else "%.1f".format(Locale.US, k).replace(".", ",")
}
