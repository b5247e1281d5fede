/*
 * Lays out one chat message row, with the user's own messages pushed to the end and others'
 * messages to the start. Only others' messages get an avatar. Every state holder and callback is
 * passed unchanged to BubbleContent, which draws the bubble and handles its interactions.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.renberio.masters.core.ui.design.MColors

@Composable
internal fun BubbleRow(
    mine: Boolean, m: ChatMessage, row: ChatRow, vm: ChatRoomViewModel, room: ChatRoom,
    c: MColors, screenW: Int, haptic: HapticFeedback,
    highlightedId: MutableState<Int?>, ctxOpen: MutableState<Boolean>,
    ctxMessageId: MutableState<Int?>, revealed: MutableState<Set<Int>>,
    photoItems: List<TGViewerItem>, inThread: Boolean,
    threadPostId: MutableState<Int?>, onOpenOrder: (Int) -> Unit,
    feed: List<ChatMessage>, scope: CoroutineScope,
    rows: List<ChatRow>, listState: LazyListState, base: Int,
    club: ClubRoomInfo?, visibleCount: MutableIntState,
    selectedIds: MutableState<Set<Int>?>, viewerStart: MutableState<Int?>
) {
    // gap starts a new sender group: a little air above it.
    Row(Modifier.fillMaxWidth().padding(top = if ((row as ChatRow.Message).gap) 6.dp else 0.dp), verticalAlignment = Alignment.Bottom) {
        // The weighted spacer takes the leftover width and pushes the bubble to the end. Its 50dp
        // minimum keeps a margin on the far side, so even a wide bubble never spans the whole row.
        if (mine) Spacer(Modifier.weight(1f).widthIn(min = 50.dp))
        // The avatar is drawn before the bubble and gets the row's tail flag.
        if (!mine) avatar(vm, room, m, row.tail)
        // The Row above has already cast this value, so any row that is not ChatRow.Message fails
        // before reaching this line.
        val messageRow = row as ChatRow.Message
        // The author name shows only on a row that starts a new sender group (gap). Taps are
        // interactive only while selectedIds is null, meaning no selection is in progress.
        BubbleContent(vm, c, screenW, haptic, highlightedId, ctxOpen, ctxMessageId, revealed, photoItems, room, inThread, threadPostId, onOpenOrder, feed, scope, rows, listState, base, club, visibleCount, selectedIds, viewerStart, m, messageRow.tail, showAuthorName = messageRow.gap, interactive = selectedIds.value == null, albumMedia = messageRow.album)
        // This mirrors the leading spacer for others' messages, so their bubble stays at the
        // start.
        if (!mine) Spacer(Modifier.weight(1f).widthIn(min = 50.dp))
    }
}
