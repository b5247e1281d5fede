package ru.renberio.masters.features.chat

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale

// ---------- date helpers ----------

private val dayTitle: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale("ru", "RU"))

private fun dayLabel(iso: String?): String {
    // When ChatTimeFormat.local returns null, the label is an empty string.
    val ld = ChatTimeFormat.local(iso)?.toLocalDate() ?: return ""
    val today = ChatTimeFormat.today()
    return when (ld) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> ld.format(dayTitle)
    }
}

/**
 * Расширяет содержимое слота на [h] в обе стороны по горизонтали, сохраняя
 * прежнюю layout-ширину слота, и сдвигает его вверх на [top].
 *
 * @param h насколько содержимое выходит наружу с каждой стороны.
 * @param top на сколько содержимое сдвигается вверх и уменьшается высота слота.
 */
private fun Modifier.bleed(h: Dp = 0.dp, top: Dp = 0.dp): Modifier = layout { measurable, constraints ->
    val hPx = h.roundToPx()
    val topPx = top.roundToPx()
    // Unbounded width is kept as is, since adding the overhangs to Constraints.Infinity would
    // overflow Int.
    val maxW = if (constraints.hasBoundedWidth) constraints.maxWidth + hPx * 2 else constraints.maxWidth
    val minW = constraints.minWidth
    val inset = hPx * 2
    // Дочерний элемент измеряется с шириной, увеличенной на оба выступа.
    val child = measurable.measure(
        constraints.copy(
            minWidth = (minW + inset),
            maxWidth = maxW,
        ),
    )
    // The slot returns to the child's width minus both overhangs; e.g. with hPx = 16, a 332 px
    // child gives a 300 px slot.
    val outW = (child.width - inset).coerceAtLeast(0)
    // Высота слота уменьшается на top.
    val outH = (child.height - topPx).coerceAtLeast(0)
    layout(outW, outH) {
        // Сдвигаем дочерний элемент влево на hPx и вверх на topPx.
        child.place(-hPx, -topPx)
    }
}
