/*
 * Finds the position of the row holding a message id and jumps there without animation. If no row
 * matches, the scroll position is left unchanged.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

internal suspend fun scrollToAnchor(list: List<ChatRow>, listState: LazyListState, anchorId: Int) {
    // Waits 16 ms, about one frame at 60 Hz, before searching.
    delay(16L)
    val iterator = list.iterator()
    var j = 0
    do {
        if (!iterator.hasNext()) {
            j = -1
            break
        }
        val chatRow = iterator.next()
        // Message rows are matched with contains, while system and post rows are matched by their
        // nullable message's id.
        if (chatRow is ChatRow.Message && chatRow.contains(anchorId) || chatRow is ChatRow.System && chatRow.m?.id == anchorId || chatRow is ChatRow.Post && chatRow.m?.id == anchorId)
            break
        j++
    } while (true)
    // The list has one leading item before the rows, hence the offset.
    if (j >= 0)
        listState.scrollToItem(j + 1)
}
