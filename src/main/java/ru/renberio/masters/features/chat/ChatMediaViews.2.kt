package ru.renberio.masters.features.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont

private val videoDark = hex(0x2B3440)

@Composable
fun ChatMediaTile(
    m: ChatMessage,
    modifier: Modifier = Modifier,
    showPlay: Boolean = false,
) {
    val meta = m.attachmentMeta
    val isVideo = m.attachmentType == ChatAttachmentType.Video
    Box(
        modifier = modifier.background(if (isVideo) videoDark else Color.Black.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        if (!isVideo) {
            // Keyed on the blurhash so the decode runs again only when the hash changes, not on
            // every recomposition. A missing or undecodable hash gives null and draws no
            // placeholder.
            val hash = remember(meta?.blurhash) { BlurHash.image(meta?.blurhash) }
            hash?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // Declared after the blurhash so the loaded image stacks on top of it and covers it.
            m.attachmentUrl?.let { AuthenticatedImage(it, Modifier.fillMaxSize(), true) }
        } else {
            // An expired video shows only this icon, with no poster, play circle or duration
            // badge.
            if (m.mediaExpired) {
                MIcon("videoOff", if (showPlay) 22.dp else 28.dp, Color.White.copy(alpha = 0.8f), 1.8f)
            } else {
                meta?.poster?.let { AuthenticatedImage(it, Modifier.fillMaxSize(), false) }
                if (meta?.processing == true) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) { ChatSpinner(22.dp, Color.White, 2.dp) }
                        // The label is dropped when showPlay is set, matching the smaller icon
                        // sizes.
                        if (!showPlay) Text(
                            "Обработка видео…",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            style = mFont(12f, FontWeight.SemiBold, Color.White),
                        )
                    }
                } else {
                    PlayCircle(if (showPlay) 36.dp else 44.dp)
                }
                // Declared last so the badge draws above the poster, spinner and play circle. It
                // is omitted when there is no duration.
                meta?.duration?.let { DurationBadge(mediaClock(it), Modifier.align(Alignment.TopStart)) }
            }
        }
    }
}
