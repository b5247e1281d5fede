/*
 * Fetches chat rooms and call history in parallel, turns room members into a sorted list of unique
 * staff contacts, then writes the contacts and the first 15 history entries into the given states.
 */
package ru.renberio.masters.features.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.renberio.masters.features.calls.CallHistoryEntry
import ru.renberio.masters.features.calls.CallsApi
import ru.renberio.masters.features.support.ChatParticipant
import ru.renberio.masters.features.support.ChatRoomsApi

internal suspend fun CoroutineScope.loadDispatchSheet(
    contactsState: MutableState<List<ChatParticipant>?>,
    historyState: MutableState<List<CallHistoryEntry>?>,
) {
    // A thrown error or a null result becomes an empty list, so one failing source does not keep
    // the other from filling.
    val roomsDeferred = async { runCatching { ChatRoomsApi.listRooms() }.getOrNull() ?: emptyList() }
    val historyDeferred = async { runCatching { CallsApi.fetchHistory() }.getOrNull() ?: emptyList() }
    // One entry per staff key, an online one wins over an offline one
    val dedup = linkedMapOf<String, ChatParticipant>()
    roomsDeferred.await().forEach { room ->
        room.users.orEmpty().forEach { participant ->
            if (!participant.isStaff) return@forEach
            val existing = dedup[participant.key]
            // When two duplicates are both online or both offline, the first one seen stays.
            if (existing == null || (!existing.isOnline && participant.isOnline)) {
                dedup[participant.key] = participant
            }
        }
    }
    // Root contacts sort first, then online before offline, then by name ignoring case; the
    // negations are needed because false sorts before true.
    val contacts = dedup.values.sortedWith(
        compareBy<ChatParticipant> { !it.isRoot }
            .thenBy { !it.isOnline }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.sheetName },
    )
    contactsState.value = contacts
    historyState.value = historyDeferred.await().take(15)
}
