package ru.renberio.masters.features.mood

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont

// Элемент ленты: аватар с кольцом (просмотрено / нет) и короткое имя под ним.
internal class MoodStripItemContent(
    private val items: List<MoodAuthor>,
    private val itemW: Dp,
    private val authors: List<MoodAuthor>,
    private val viewerDelegate: MutableState<Boolean>,
    private val background: Color,
    private val outer: Dp,
    private val nameSize: Float,
    private val c: MColors,
    private val compact: Boolean,
    private val avatar: Dp,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, otherwise this lookup throws.
        val a = items[index]
        // Ring colour depends only on hasUnseen.
        val ring = if (a.hasUnseen) MoodUnseenRing else MoodSeenRing
        // Remembered per item slot so the same source survives recomposition; indication is null,
        // so presses draw no ripple.
        val ri = remember { MutableInteractionSource() }
        // The click action is rebuilt only when authors or this author changes; it receives the
        // whole authors list, not items.
        Column(
            modifier = Modifier
                .width(itemW)
                .combinedClickable(
                    interactionSource = ri,
                    indication = null,
                    onClick = remember(authors, a) { MoodStripClickAction(authors, a, viewerDelegate) },
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RingedAvatar(
                ring = ring,
                bg = background,
                outer = outer,
            ) {
                MoodAvatar(
                    author = a,
                    size = avatar,
                )
            }
            // One line with ellipsis keeps every cell the same height; compact mode halves the top
            // gap from 4dp to 2dp.
            Text(
                text = a.shortName,
                style = mFont(size = nameSize, color = c.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (compact) 2.dp else 4.dp),
            )
        }
    }
}
