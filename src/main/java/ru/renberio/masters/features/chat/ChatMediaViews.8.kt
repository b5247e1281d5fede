package ru.renberio.masters.features.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont

// Sheet that lists the picked photos, videos and audio clips and lets the user add a caption
// and send them.
@Composable
fun MediaSendSheet(
    initial: List<PickedChatMedia>,
    onSend: (List<PickedChatMedia>, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = M.c
    val ctx = LocalContext.current
    // Seeded once. Later changes to `initial` are ignored because `remember` has no key.
    val selected = remember { mutableStateListOf<PickedChatMedia>().apply { addAll(initial) } }
    var caption by remember { mutableStateOf("") }
    val thumbs = remember { mutableStateMapOf<Uri, Bitmap>() }
    val durations = remember { mutableStateMapOf<Uri, Double>() }

    // Runs once, over `initial` rather than `selected`, one item at a time on IO. Items removed
    // before their turn are still loaded. Results go into state maps, so thumbnails and durations
    // appear as each one finishes.
    LaunchedEffect(Unit) {
        initial.forEach { m ->
            if (m.kind == ChatAttachmentType.Audio) {
                durations[m.uri] = withContext(Dispatchers.IO) { audioDurationOf(ctx, m) }
            } else {
                thumbs[m.uri] = withContext(Dispatchers.IO) { thumbnailOf(ctx, m) }
                if (m.kind == ChatAttachmentType.Video) {
                    durations[m.uri] = withContext(Dispatchers.IO) { videoDurationOf(ctx, m) }
                }
            }
        }
    }
    // Keyed on the size, so removing the last item closes the sheet. An empty `initial` closes it
    // on first composition.
    LaunchedEffect(selected.size) { if (selected.isEmpty()) onDismiss() }

    // With more than one item the title shows the count. A single item is named by its kind, and
    // anything else, including an empty selection, falls back to the photo title.
    val titleText = when {
        selected.size > 1 -> "Выбрано: ${selected.size}"
        selected.firstOrNull()?.kind == ChatAttachmentType.Video -> "Видео"
        selected.firstOrNull()?.kind == ChatAttachmentType.Audio -> "Аудио"
        else -> "Фото"
    }

    ChatSheet(onDismiss = onDismiss) {
        SheetHeader(title = titleText, onClose = onDismiss)
        // Audio has no thumbnail, so it is left out of this row and listed as separate rows below.
        val media = selected.filterNot { it.kind == ChatAttachmentType.Audio }
        if (media.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys must be unique, so the same uri must not appear twice in the selection.
                itemsIndexed(media, key = { _, m -> m.uri.toString() }) { i, m ->
                    Box(
                        modifier = Modifier.width(72.dp).height(96.dp)
                            .clip(RoundedCornerShape(12.dp)).background(c.separator)
                    ) {
                        thumbs[m.uri]?.let { bmp ->
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } ?: run {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                MIcon(if (m.kind == ChatAttachmentType.Video) "film" else "image", 22.dp, c.textSecondary)
                            }
                        }
                        if (m.kind == ChatAttachmentType.Video) {
                            durations[m.uri]?.let { dur ->
                                Text(
                                    mediaClock(dur),
                                    style = mFont(12f, color = Color.White),
                                    modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                                        .clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.55f))
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                )
                            }
                        }
                        Box(
                            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                                .clip(CircleShape).background(Color.Black.copy(alpha = 0.6f))
                                .clickable { selected.remove(m) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The badge shows the 1-based position among non-audio items, and
                            // tapping it removes that item. The numbers shift after a removal.
                            Text("${i + 1}", style = mFont(12f, FontWeight.Bold, Color.White))
                        }
                    }
                }
            }
        }
        selected.filter { it.kind == ChatAttachmentType.Audio }.forEach { a ->
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)).background(c.surface)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(hex(0xFF9500)), contentAlignment = Alignment.Center) {
                    MIcon("music", 20.dp, Color.White)
                }
                Column(modifier = Modifier.weight(1f)) {
                    // A blank file name falls back to the generic audio label.
                    Text(a.name.ifBlank { "Аудио" }, style = mFont(15f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    durations[a.uri]?.let { dur ->
                        Text(mediaClock(dur), style = mFont(13f, color = c.textSecondary))
                    }
                }
                Box(
                    modifier = Modifier.size(28.dp).clickable { selected.remove(a) },
                    contentAlignment = Alignment.Center,
                ) { MIcon("x", 16.dp, c.textSecondary) }
            }
        }
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(c.surface)
                .border(0.5.dp, c.separator, RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder sits underneath the field in the same Box and is shown only while
            // the caption is empty.
            if (caption.isEmpty()) Text("Добавить подпись…", style = mFont(16f, color = c.textSecondary))
            BasicTextField(
                value = caption,
                onValueChange = { caption = it.take(4000) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = mFont(16f, color = c.textPrimary),
                maxLines = 5,
                cursorBrush = SolidColor(c.accent1),
            )
        }
        val canSend = selected.isNotEmpty()
        Box(
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 12.dp).fillMaxWidth()
                .height(48.dp).clip(RoundedCornerShape(12.dp)).background(c.accent1)
                .clickable(enabled = canSend) {
                    // Videos whose duration hasn't loaded count as 0 and are let through. The
                    // 120.5 limit gives half a unit of slack over the 2-minute message, so 120.4
                    // passes and 121 is dropped.
                    val tooLong = selected.filter {
                        it.kind == ChatAttachmentType.Video &&
                            (durations[it.uri] ?: 0.0) > 120.5
                    }
                    // Too-long videos are removed and nothing is sent, so the user must tap again.
                    // If that empties the selection, the effect keyed on size closes the sheet.
                    if (tooLong.isNotEmpty()) {
                        selected.removeAll(tooLong)
                        MasterToast.show("Видео длиннее 2 минут")
                    } else {
                        // `toList()` passes a plain copy rather than the live state list.
                        onSend(selected.toList(), caption)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (selected.size > 1) "Отправить ${selected.size}" else "Отправить", style = mFont(17f, FontWeight.SemiBold, Color.White))
        }
    }
}
