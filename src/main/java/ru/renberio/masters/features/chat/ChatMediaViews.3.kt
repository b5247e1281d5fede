package ru.renberio.masters.features.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun ChatVideoBubble(m: ChatMessage, f: androidx.compose.ui.unit.Dp, modifier: Modifier = Modifier) {
    val (w, h) = tgPhotoSize(m.attachmentMeta, f)
    ChatMediaTile(
        m,
        modifier
            .size(width = w.dp, height = h.dp)
            .clip(RoundedCornerShape(12.dp)),
        false,
    )
}

internal fun albumRows(n: Int): List<Int> = when (n) {
    0 -> emptyList()
    1 -> listOf(1)
    2 -> listOf(2)
    3 -> listOf(2, 1)
    4 -> listOf(2, 2)
    else -> {
        val rows = mutableListOf<Int>()
        var rem = n
        while (rem > 0) {
            // For five or more items, rows of 3 are taken from the end, with a remainder of 2 or 4
            // split into rows of 2. Reversing puts the shorter rows on top, e.g. 7 gives [2, 2, 3]
            // and 10 gives [2, 2, 3, 3]. The row sizes always sum to n.
            val per = when { rem == 1 -> 1; rem == 2 || rem == 4 -> 2; else -> 3 }
            rows += per
            rem -= per
        }
        rows.reversed()
    }
}

// 1 элемент → одиночное фото/видео, иначе → медиа-альбом.
@Composable
fun ChatAlbumGrid(
    items: List<ChatMessage>,
    f: androidx.compose.ui.unit.Dp,
    onClick: ((Int) -> Unit)?,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A lone item skips the album layout. An image with a null URL draws nothing.
    if (items.size == 1) {
        val m = items[0]
        val cm = if (onClick != null) {
            val s = remember { MutableInteractionSource() }
            // With indication = null there is no ripple. The click reports the message id, not the
            // index.
            Modifier.combinedClickable(interactionSource = s, indication = null, onLongClick = onLongClick, onClick = { onClick(m.id) })
        } else Modifier
        if (m.attachmentType == ChatAttachmentType.Video) {
            ChatVideoBubble(m, f, modifier.then(cm))
        } else {
            m.attachmentUrl?.let { TGPhoto(it, m.attachmentMeta, f, 12.dp, modifier.then(cm)) }
        }
        return
    }
    val gap = 2.dp
    val rows = albumRows(items.size)
    Column(
        modifier = modifier
            .width(f)
            .clip(RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        var idx = 0
        for (n in rows) {
            // The end index is clamped to items.size, so subList stays in bounds.
            val slice = items.subList(idx, minOf(items.size, idx + n))
            // A single-tile row is 0.55 of the width tall; otherwise tiles are square: (f −
            // (n−1)·gap)/n, e.g. f = 300dp, n = 3 gives (300 − 4)/3 ≈ 98.7dp.
            val rowH = if (n == 1) f * 0.55f else (f - gap * (n - 1)) / n
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowH),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                slice.forEach { m ->
                    val cm = if (onClick != null) {
                        val s = remember { MutableInteractionSource() }
                        Modifier.combinedClickable(interactionSource = s, indication = null, onLongClick = onLongClick, onClick = { onClick(m.id) })
                    } else Modifier
                    ChatMediaTile(m, Modifier.weight(1f).fillMaxSize().then(cm), true)
                }
            }
            idx += n
        }
    }
}
