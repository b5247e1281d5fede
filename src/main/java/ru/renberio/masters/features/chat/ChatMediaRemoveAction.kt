package ru.renberio.masters.features.chat

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ChatMediaRemoveAction(
    private val `$items`: SnapshotStateList<PickedChatMedia>,
    private val `$media`: PickedChatMedia,
) : Function0<Unit> {
    override operator fun invoke() {
        // Removes the first equal item; an item already gone leaves the list unchanged.
        `$items`.remove(`$media`)
    }
}
