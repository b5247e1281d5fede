/*
 * Draws one 96dp tile for a picked media item in a lazy list of media waiting to be sent. The
 * thumbnail comes from thumbs and, for videos, the duration from durations, both looked up by the
 * item's uri. The tile shows whatever has been loaded so far. Because both maps are snapshot
 * state, the tile redraws when an entry is added later. The corner badge edits pickedItems
 * directly. Tapping it removes the item, and the size of that list decides whether the badge shows
 * a number or a close icon.
 */
package ru.renberio.masters.features.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.mFont

@Composable
internal fun MediaSendItem(
    lazyItemScope: LazyItemScope,
    index: Int,
    items: List<PickedChatMedia>,
    thumbs: SnapshotStateMap<Uri, Bitmap>,
    durations: SnapshotStateMap<Uri, Double>,
    pickedItems: SnapshotStateList<PickedChatMedia>,
    colors: MColors,
) =
    with(lazyItemScope) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException. The badge
        // number is built from this same index.
        val item = items[index]
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(videoDark),
            contentAlignment = Alignment.Center,
        ) {
            // Until a bitmap for this uri is in thumbs, only the dark background shows. Crop fills
            // the whole square, whatever the bitmap's aspect ratio.
            thumbs[item.uri]?.let {
                Image(
                    bitmap = it.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            }
            // Only videos get the play circle and the duration badge. Images and the other kinds
            // show just the thumbnail.
            if (item.kind == ChatAttachmentType.Video) {
                PlayCircle(30.dp)
                // The badge shows only once a duration for this uri has been stored. mediaClock
                // turns that value into the displayed text.
                durations[item.uri]?.let {
                    DurationBadge(
                        mediaClock(it),
                        Modifier.align(Alignment.BottomStart)
                    )
                }
            }
            /* Corner badge: position number for several items, otherwise a close icon */
            Box(
                modifier = Modifier.align(Alignment.TopEnd)
                    .padding(4.dp).heightIn(min = 22.dp).widthIn(min = 22.dp).clip(CircleShape)
                    .background(if (pickedItems.size > 1) colors.accent1 else Color.Black.copy(0.5f))
                    .border(1.5.dp, Color.White, CircleShape)
                    .clickable {
                        // The item is removed by uri, not by position, so every picked entry with
                        // the same uri goes at once.
                        pickedItems.removeAll { it.uri == item.uri }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The number is the position in items, so index 0 shows "1". With one picked item,
                // a close icon with its word shows instead.
                if (pickedItems.size > 1) {
                    Text(
                        "${index + 1}",
                        style = mFont(12f, FontWeight.Bold, Color.White)
                    )
                } else {
                    // The padding gives the icon and its word room inside the circle, which is at
                    // least 22dp on each side.
                    Box(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
                        MIconWord("x", "Убрать", 8.dp, Color.White, 2.4f, wordSize = 8f)
                    }
                }
            }
        }
    }
