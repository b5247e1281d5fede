/*
 * Handles a swipe-back drag: deltas build a running total that is snapped into the shared dx, and
 * on release distance or projected velocity decides between sliding off and calling onBack or
 * springing back to zero.
 */
package ru.renberio.masters.features.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* Горизонтальный свайп от края: уходит назад по дистанции или прогнозу скорости, иначе пружинит обратно. */
private suspend fun PointerInputScope.edgeSwipeBackDrag(
    scope: CoroutineScope,
    width: Float,
    dx: Animatable<Float, AnimationVector1D>,
    onBack: () -> Unit,
) {
    val velocityTracker = VelocityTracker()
    // Reset at each drag start; it may go negative, but dx is clamped at 0.
    var total = 0f
    detectHorizontalDragGestures(
        onDragStart = {
            total = 0f
            velocityTracker.resetTracking()
        },
        onDragEnd = {
            val velocity = velocityTracker.calculateVelocity().x
            val projected = total + velocity * 0.25f
            scope.launch {
                val passDistance = total > width / 3f
                // Adds a quarter second of velocity: with width 1000, total 200 and velocity 2000
                // px/s the projection is 700 > 600, so it passes where distance alone (200 < 333)
                // fails.
                val passVelocity = projected > width * 0.6f
                if (passDistance || passVelocity) {
                    dx.animateTo(width, tween(durationMillis = 220))
                    onBack()
                    // Reset only after onBack, leaving the content off-screen while navigation
                    // runs.
                    dx.snapTo(0f)
                } else {
                    dx.animateTo(0f, swiftSpring(0.32f, 0.86f))
                }
            }
        },
        onDragCancel = { scope.launch { dx.animateTo(0f, swiftSpring(0.32f, 0.86f)) } },
        onHorizontalDrag = { change, delta ->
            total += delta
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            scope.launch { dx.snapTo(total.coerceAtLeast(0f)) }
        },
    )
}
