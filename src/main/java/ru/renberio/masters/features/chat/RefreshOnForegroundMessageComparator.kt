/*
 * Orders chat messages ascending by the view model's sortKey, so messages with equal keys compare
 * as equal.
 */
package ru.renberio.masters.features.chat

import kotlin.comparisons.compareValues

private class RefreshOnForegroundMessageComparator(private val model: ChatRoomViewModel) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        return compareValues(model.sortKey(a), model.sortKey(b))
    }
}
