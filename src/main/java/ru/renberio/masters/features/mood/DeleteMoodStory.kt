/*
 * Deletes a story on the server, then locally, then updates the viewer's shared Compose state: it
 * dismisses when none of the author's stories remain, otherwise it hides this one, clamps the
 * index and restarts progress.
 */
package ru.renberio.masters.features.mood

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.ui.design.MasterToast

internal suspend fun deleteMoodStory(
    id: Int, author: MoodAuthor?, onDismiss: () -> Unit,
    removed: SnapshotStateList<Int>, storyIdx: MutableIntState, progress: MutableFloatState
) {
    try {
        MoodApi.delete(id)
        MoodStore.removeLocal(id)
        MasterToast.show("История удалена")
        // Stories of this author that stay visible once this one is gone
        val remaining = author?.stories?.count { it.id !in removed && it.id != id } ?: 0
        if (remaining == 0) { onDismiss(); return }
        removed.add(id)
        // Example: index 2 with 2 stories remaining becomes 1.
        if (storyIdx.value >= remaining) storyIdx.value = remaining - 1
        progress.value = 0f
    } catch (e: Exception) {
        // Cancellation is rethrown rather than shown as a failure toast.
        if (e is CancellationException) throw e
        MasterToast.show(userFacingMessage(e, "Не удалось удалить историю"), false)
    }
}
