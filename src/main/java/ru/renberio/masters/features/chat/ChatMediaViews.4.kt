package ru.renberio.masters.features.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont

// Draws one row telling the user that a video or audio attachment has expired and was removed.
@Composable
fun ExpiredMediaRow(type: ChatAttachmentType, color: Color) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every type other than Video falls through to the music icon, so any non-video attachment
        // is shown as audio.
        MIcon(if (type == ChatAttachmentType.Video) "videoOff" else "music", 26.dp, color, 1.8f)
        // Caps the text at 200 dp so long lines wrap instead of widening the row.
        Column(Modifier.widthIn(max = 200.dp)) {
            // Uses the same Video test as the icon; change both together so the icon and title
            // never disagree.
            Text(
                text = if (type == ChatAttachmentType.Video) "Видео удалено" else "Аудио удалено",
                style = mFont(15f, FontWeight.SemiBold, M.c.textPrimary),
            )
            // Fixed text, shown the same for both types.
            Text(
                text = "видео и аудио хранятся 30 дней",
                style = mFont(13f, color = color),
            )
        }
    }
}
