/*
 * Classifies each single-pointer gesture as a swipe down or a tap after signalling onPress(true)
 * on touch and onPress(false) on release. A downward drag of more than 120 dp calls onSwipeDown.
 * Otherwise, a release within 250 ms calls onTap with whether it ended in the left third of
 * widthPx.
 */
package ru.renberio.masters.features.game

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.detectStoryCardGestures(
    onPress: (Boolean) -> Unit,
    onSwipeDown: () -> Unit,
    onTap: (Boolean) -> Unit,
    widthPx: Float
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val startedAt = System.currentTimeMillis()
        var totalDelta = Offset.Zero
        var lastPosition = down.position
        onPress(true)
        var pointerIsDown = true
        while (pointerIsDown) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // If no change for the first pointer arrives, tracking ends as if it were lifted.
            if (change == null) {
                pointerIsDown = false
            } else {
                totalDelta += change.positionChange()
                lastPosition = change.position
                pointerIsDown = change.pressed
            }
        }
        val duration = System.currentTimeMillis() - startedAt
        onPress(false)
        // The swipe is checked first, so a quick long drag counts as a swipe rather than a tap.
        if (totalDelta.y > 120.dp.toPx()) {
            onSwipeDown()
        } else if (duration < 250L) {
            onTap(lastPosition.x < widthPx / 3f)
        }
    }
}
