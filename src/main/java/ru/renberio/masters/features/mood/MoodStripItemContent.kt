/*
 * Renders the two kinds of cells in the horizontal Mood story strip of a lazy list: the viewer's
 * own "Моя история" cell (overload without an index) and another author's cell (picked by index
 * from items). Both cells change screen state only through MutableState holders passed in by the
 * caller. viewerState receives the authors list plus a start position to open the story viewer,
 * and creatingState is set to true to begin creating a story. The top-level create function is the
 * single gate for creation: it checks me.canPost first and shows a toast instead when posting is
 * blocked.
 */
package ru.renberio.masters.features.mood

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.Pair

import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.profile.MyAvatar

// Лента Mood: item «Моя история» и элемент ленты другого автора.
internal class MoodStripItemContent(
    private val itemW: Dp,
    private val me: MoodMe,
    private val mine: MoodAuthor?,
    private val items: List<MoodAuthor>,
    private val authors: List<MoodAuthor>,
    private val creatingState: MutableState<Boolean>,
    private val viewerState: MutableState<Pair<List<MoodAuthor>, Int>?>,
    private val nameSize: Float,
    private val colors: MColors,
    private val compact: Boolean,
    private val background: Color,
    private val outer: Dp,
    private val avatar: Dp,
) {
    /**
     * The own cell is dimmed to 45% opacity when me.canPost is false but stays clickable, so taps
     * still reach create and show its explanatory toast.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Column(
            // Тап — открыть свою историю (если есть), иначе создать; долгий тап — создать.
            modifier = Modifier.width(itemW).alpha(if (me.canPost) 1f else 0.45f)
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onLongClick = { create(me, creatingState) },
                    onClick = {
                        if (mine != null) {
                            // Opens the viewer over the full authors list, not items, starting at
                            // the first entry equal to mine, so the viewer can page on to other
                            // authors.
                            viewerState.value = authors to authors.indexOf(mine)
                        } else {
                            // Without an own story a short tap behaves like the long press and
                            // goes through the same canPost gate.
                            create(me, creatingState)
                        }
                    },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar keeps TopStart, while the plus badge aligns itself BottomEnd with a 1dp
            // offset; its first background plus 2dp padding draws a ring in the strip background
            // colour around the accent circle (19dp compact, 22dp otherwise).
            Box(contentAlignment = Alignment.TopStart) {
                RingedAvatar(
                    ring = when {
                        // With no own story the avatar has no ring at all; otherwise hasUnseen
                        // picks the unseen or seen ring style.
                        mine == null -> null
                        mine.hasUnseen -> MoodUnseenRing
                        else -> MoodSeenRing
                    },
                    gapColor = background,
                    size = outer,
                    content = { MyAvatar(size = avatar) },
                )
                // «+» — создание истории по короткому тапу, без ripple.
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).offset(x = 1.dp, y = 1.dp)
                        .size(if (compact) 19.dp else 22.dp).background(background, CircleShape)
                        .padding(2.dp).background(colors.accent1, CircleShape)
                        .combinedClickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = null,
                            onLongClickLabel = null,
                            onClick = { create(me, creatingState) },
                        ),
                    contentAlignment = Alignment.Center,
                ) { MIcon(name = "plus", size = 12.dp, tint = Color.White, strokeWidth = 3f) }
            }
            // The label is fixed text, clipped to one ellipsised line within itemW, with the same
            // compact-dependent top gap as author cells.
            Text(
                text = "Моя история",
                style = mFont(size = nameSize, color = colors.textPrimary),
                modifier = Modifier.fillMaxWidth()
                    .padding(top = if (compact) 2.dp else 4.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }

    // Элемент ленты: аватар с кольцом (просмотрено / нет) и короткое имя под ним.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items; items and authors are separate lists, and the tap
        // handler looks the author up again in authors.
        val a = items[index]
        val ring = if (a.hasUnseen) MoodUnseenRing else MoodSeenRing
        // Remembered so the same interaction source survives recompositions of this cell.
        val ri = remember { MutableInteractionSource() }
        // The click handler is remembered with authors and a as keys, so it is rebuilt only when
        // either changes; viewerState is not a key, so the instance captured on that build keeps
        // being used.
        Column(
            modifier = Modifier
                .width(itemW)
                .combinedClickable(
                    interactionSource = ri,
                    indication = null,
                    onClick = remember(authors, a) { MoodStripSelectAction(authors, a, viewerState) },
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RingedAvatar(
                ring = ring,
                gapColor = background,
                size = outer,
            ) {
                MoodAvatar(
                    author = a,
                    size = avatar,
                )
            }
            Text(
                text = a.shortName,
                style = mFont(size = nameSize, color = colors.textPrimary),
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

/** Открывает создание истории либо сообщает, почему публикация сейчас недоступна. */
internal fun create(me: MoodMe, creatingState: MutableState<Boolean>) {
    // When posting is blocked, MoodTime.blockedText(me) supplies the toast text and creatingState
    // is left unchanged, so no creation screen opens.
    if (!me.canPost) MasterToast.show(MoodTime.blockedText(me), false)
    else creatingState.value = true
}
