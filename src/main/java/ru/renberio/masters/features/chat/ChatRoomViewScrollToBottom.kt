/*
 * Animates the list to the given bottom index and clamps a negative index to zero.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToBottom(listState: LazyListState, bottomIndex: Int) {
    listState.animateScrollToItem(
            Math.max(0, bottomIndex)
    )
}
