/*
 * Follows one pointer from its first down until it lifts or its change disappears, moving dx with
 * the horizontal drag and deciding on release whether to finish the back gesture or spring back.
 * Dragging starts after 8 dp of travel. From then on, each change is consumed, velocity is taken
 * from the latest step only, and a snap to the running total is launched.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.edgeSwipeDetector(
    launchScope: CoroutineScope,
    dx: Animatable<Float, AnimationVector1D>,
    width: MutableFloatState,
    onBack: () -> Unit,
) {
    val down = awaitFirstDown()
    val total = Ref.FloatRef()
    var dragging = false
    var lastTime = down.uptimeMillis
    var lastTotal = 0f
    var velocity = 0f
    do {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        total.element += change.positionChange().x
        if (!dragging && abs(total.element) > 8.dp.toPx()) dragging = true
        if (dragging) {
            change.consume()
            // Clamped to 1 ms so equal timestamps can't divide by zero; for example, 12 px over 8
            // ms gives 1500 px/s.
            val dt = (change.uptimeMillis - lastTime).coerceAtLeast(1L)
            velocity = ((total.element - lastTotal) / dt.toFloat()) * 1000f
            lastTime = change.uptimeMillis
            lastTotal = total.element
            launchScope.launch { edgeSwipeSnapToTotal(dx, total) }
        }
    } while (true)
    if (!dragging) return
    // Position the swipe would reach after another 200 ms at the current velocity.
    val projectedFinal = total.element + velocity * 0.2f
    // With a width of 900, a total past 300 passes; so does a total of 200 at 2000 px/s, which
    // projects to 600, past 540.
    if (total.element > width.floatValue / 3 || projectedFinal > width.floatValue * 0.6f) {
        launchScope.launch { edgeSwipeAnimateBack(dx, onBack, width) }
    } else {
        launchScope.launch { edgeSwipeSpringBack(dx) }
    }
}
