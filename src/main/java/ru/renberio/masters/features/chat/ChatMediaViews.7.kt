package ru.renberio.masters.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont

/** Тёмная подложка-плейсхолдер под превью медиа, пока нет миниатюры. */
private val videoDark = hex(0x2B3440)

/**
 * Исходящее медиа-сообщение, пока оно готовится или загружается:
 * превью (или строка аудио) с кольцом прогресса и кнопкой отмены.
 */
@Composable
fun OutgoingMediaBubble(
    item: ChatRoomViewModel.OutgoingMedia,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val c = M.c
    // Bubble width is capped at 82% of the screen width. On a 400dp-wide screen that is 328dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.82f).dp

    // Прогресс известен для видео на подготовке и для любой загрузки.
    val determinateProgress: Float? = when (item.stage) {
        ChatRoomViewModel.OutgoingMedia.Stage.Preparing ->
            if (item.picked.kind == ChatAttachmentType.Video) item.progress else null
        ChatRoomViewModel.OutgoingMedia.Stage.Uploading -> item.progress
        else -> null
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer pushes the bubble to the right edge, and its 50dp minimum keeps a
        // gap on the left even at maximum bubble width.
        Spacer(Modifier.weight(1f).widthIn(min = 50.dp))
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .bubbleBackground(c.bubbleOut, isOutgoing = true, showTail = true)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (item.picked.kind == ChatAttachmentType.Audio) {
                Row(
                    modifier = Modifier
                        .padding(start = 5.dp, end = 3.dp)
                        .widthIn(min = 200.dp, max = 260.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProgressCancelRing(
                        progress = determinateProgress,
                        ringSize = 42.dp,
                        onCancel = onCancel,
                        color = Color.White,
                        trackColor = c.quoteOut,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A blank file name falls back to a generic label so the line is never
                        // empty.
                        val name =
                            item.picked.name.ifBlank { "Аудио" }
                        Text(
                            name,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = mFont(15f, FontWeight.SemiBold, c.textPrimary),
                        )
                        // "tnum" gives tabular digits, so the status text keeps its width as the
                        // numbers change.
                        Text(
                            outgoingStatus(item),
                            style = mFont(13f, color = c.bubbleOutMeta)
                                .copy(fontFeatureSettings = "tnum"),
                        )
                    }
                }
            } else {
                // Превью-карточка 230dp: миниатюра (фолбэк — тёмный
                // плейсхолдер), кольцо прогресса поверх и бейдж статуса.
                var thumb by remember(item.id) { mutableStateOf<Bitmap?>(null) }
                // Миниатюра грузится в фоне, только если загрузка картинок включена.
                LaunchedEffect(item.id) {
                    // When image loading is off, thumb stays null and the card shows only the dark
                    // placeholder at the default ratio.
                    if (ChatImageLoading.enabled) {
                        // Decoding runs on the IO dispatcher to keep it off the main thread. The
                        // result is written back after the switch returns.
                        thumb = withContext(Dispatchers.IO) {
                            loadOutgoingThumb(context, item)
                        }
                    }
                }
                // Local copy of the delegated state, so the null checks below smart-cast and the
                // ratio and the image use the same bitmap.
                val nat = thumb
                // Height/width ratio, clamped to 0.6–1.25, sets the card height. A 1080×1920
                // thumbnail gives 1.78, clamped to 1.25, so the card is 230×287.5dp. A 1920×1080
                // one gives 0.56, raised to 0.6, so 138dp. The width > 0 check avoids dividing by
                // zero. With no thumbnail the ratio is 0.75, so 172.5dp.
                val aspect = if (nat != null && nat.width > 0) {
                    (nat.height.toFloat() / nat.width).coerceIn(0.6f, 1.25f)
                } else 0.75f
                Box(
                    modifier = Modifier
                        .size(230.dp, 230.dp * aspect)
                        .clip(RoundedCornerShape(12.dp))
                        .background(videoDark),
                    contentAlignment = Alignment.Center,
                ) {
                    if (nat != null) {
                        Image(
                            bitmap = nat.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    ProgressCancelRing(
                        progress = determinateProgress,
                        ringSize = 48.dp,
                        onCancel = onCancel,
                    )
                    DurationBadge(outgoingStatus(item), modifier = Modifier.align(Alignment.TopStart))
                }
            }
            Box(Modifier.padding(end = 3.dp)) {
                // The time is read again on every recomposition rather than stored, and the state
                // is always Pending while the item is shown here.
                val nowTs = ChatTimeFormat.nowIso()
                MessageTextWithMeta(
                    "",
                    time = ChatTimeFormat.short(nowTs),
                    state = MessageState.Pending,
                    metaColor = c.bubbleOutMeta,
                )
            }
        }
    }
}
