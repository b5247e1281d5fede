/*
 * Follows one pointer from its first press until it lifts or drops out of the events, summing its
 * movement. Once that sum exceeds slop the gesture is locked as vertical or not, and only vertical
 * drags move dragY and are judged on release.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

/** Vertical swipe-to-dismiss: closes past 120 dp, otherwise springs back. */
internal suspend fun AwaitPointerEventScope.trackDrag(
    slop: Float,
    scope: CoroutineScope,
    density: Density,
    onClose: () -> Unit,
    dragY: Animatable<Float, AnimationVector1D>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val pointerId = down.id
    var total = Offset.Zero
    var vertical: Boolean? = null
    while (true) {
        val event = awaitPointerEvent()
        // Stops tracking when the tracked pointer is absent from the event.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: break
        if (!change.pressed) break

        total += change.positionChange()
        // Decided once: a total of (3, 10) with slop 8 has length about 10.4, and 10 > 3 makes it
        // vertical.
        if (vertical == null && total.getDistance() > slop) {
            vertical = abs(total.y) > abs(total.x)
        }

        if (vertical == true) {
            // While other pointers are down, the change stays unconsumed and dragY is not moved.
            val singlePointer = event.changes.size == 1
            if (singlePointer) {
                change.consume()
                scope.launch { snapDragY(dragY, total) }
            }
        }
    }

    if (vertical == true) {
        // Converts pixels to dp, so 400 px at density 2.5 gives 160 dp, which closes.
        val dragDp = with(density) { dragY.value.toDp().value }
        if (abs(dragDp) > 120f) {
            onClose()
        } else {
            scope.launch { settleDragY(dragY) }
        }
    }
}
