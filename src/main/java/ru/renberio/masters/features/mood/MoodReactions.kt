/*
 * Sends a story reaction to the server. On failure, restores `current` in both the reactions map
 * and MoodStore, then shows an error toast.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.ui.design.MasterToast
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun reactToStory(
    story: MoodStory,
    newValue: String,
    reactions: SnapshotStateMap<Int, String>,
    current: String
) {
    try {
        MoodApi.react(story.id, newValue)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it does not count as a failed request and does not roll back
        // the reaction.
        throw e
    } catch (e: Exception) {
        reactions[story.id] = current
        MoodStore.setReactionLocal(story.id, current)
        MasterToast.show(userFacingMessage(e, "Не удалось поставить реакцию"), false)
    }
}
