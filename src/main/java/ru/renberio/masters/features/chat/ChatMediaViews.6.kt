package ru.renberio.masters.features.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.features.chat.ChatRoomViewModel.OutgoingMedia
import ru.renberio.masters.features.chat.ChatRoomViewModel.OutgoingMedia.Stage
import kotlin.math.max

@Composable
private fun ProgressCancelRing(
    progress: Float?, // null → indeterminate spinner
    size: Dp,
    onCancel: () -> Unit,
    ringColor: Color = Color.White,
    trackColor: Color = Color.Black.copy(alpha = 0.5f),
) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(trackColor)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // With staticAnimations set, the spinner replaces the arc even when progress is known.
        if (progress == null || ChatImageLoading.staticAnimations) {
            ChatSpinner(size - 6.dp, color = ringColor, strokeWidth = 2.dp)
        } else {
            // Shrinking by 6.dp leaves a 3.dp band of track showing around the ring.
            Canvas(Modifier.size(size - 6.dp)) {
                val stroke = 2.5f.dp.toPx()
                // The 0.02 floor keeps a short arc visible at zero progress: 0 gives 360 × 0.02 =
                // 7.2°, while 0.5 gives 180°.
                val sweep = 360f * max(0.02f, progress)
                // Arc starts at the top and is inset by half the stroke so it stays inside the canvas
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // Drawn after the ring so the cancel mark sits on top; the whole circle handles the tap.
        MIcon("x", size = size * 0.38f, color = ringColor, strokeWidth = 2.4f)
    }
}

private fun outgoingStatus(item: OutgoingMedia): String = when (item.stage) {
    Stage.Waiting -> "В очереди"
    Stage.Preparing ->
        if (item.picked.kind == ChatAttachmentType.Video) "Сжатие… ${(item.progress * 100).toInt()}%"
        else "Подготовка…"
    Stage.Uploading ->
        if (item.totalBytes > 0L)
            "${mediaSize(item.sentBytes.toDouble()).removeSuffix(" МБ").removeSuffix(" КБ")} " +
                "из ${mediaSize(item.totalBytes.toDouble())}"
        else "Отправка…"
}
