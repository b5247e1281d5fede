/*
 * Converts raw pointer input in the mood viewer into story navigation or dismissal. Each gesture
 * raises holding on press, tracks the first pointer until it lifts, and only then decides what to
 * do. Navigation is handed to previousStory and nextStory, which share the index, removed-list and
 * progress states passed in.
 */
package ru.renberio.masters.features.mood

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

/**
 * Touch model: quick tap on the left or right half = previous/next, drag down more than 120dp = dismiss,
 * holding is set while the pointer is pressed.
 */
internal suspend fun PointerInputScope.awaitMoodGestures(
    onDismiss: () -> Unit,
    widthPx: Float,
    holding: MutableState<Boolean>,
    authors: List<MoodAuthor>,
    storyIdx: MutableIntState,
    authorIdx: MutableIntState,
    removed: SnapshotStateList<Int>,
    progress: MutableFloatState
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val downAt = System.currentTimeMillis()
        setHolding(holding, true)
        var totalDrag = Offset.Zero
        var lastPos = down.position
        do {
            val event = awaitPointerEvent()
            // If an event no longer carries the first pointer's change, the loop ends as though
            // that pointer had been released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Deltas are summed, so dragging down and then back up cancels out.
            totalDrag += change.positionChange()
            lastPos = change.position
        } while (change.pressed)
        setHolding(holding, false)
        val dt = System.currentTimeMillis() - downAt
        when {
            // The drag test runs first, so a fast downward flick dismisses rather than navigates.
            // At density 3, 120dp is 360px, so a 200ms press that moves 400px down dismisses.
            totalDrag.y > 120.dp.toPx() -> onDismiss()
            // A longer press with little drag only toggles holding.
            dt < 250L -> {
                if (lastPos.x < widthPx / 2) previousStory(authors, storyIdx, authorIdx, removed, progress)
                else nextStory(authors, onDismiss, authorIdx, removed, storyIdx, progress)
            }
        }
    }
}
