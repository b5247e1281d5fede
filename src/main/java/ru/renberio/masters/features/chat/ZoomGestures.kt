/*
 * Turns tap gestures into zoom changes: a double tap switches between scale 1 and 2.5 by animating
 * the caller's scale and offset Animatables together, and a single tap goes to onTap. When zooming
 * in, the offsets move the tapped point toward the centre.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

suspend fun PointerInputScope.zoomGestures(
    scope: CoroutineScope,
    scale: Animatable<Float, AnimationVector1D>,
    onZoom: (Boolean) -> Unit,
    ox: Animatable<Float, AnimationVector1D>,
    oy: Animatable<Float, AnimationVector1D>,
    w: Float,
    h: Float,
    onTap: () -> Unit
) {
    detectTapGestures(
        onDoubleTap = { tap ->
            scope.launch {
                // Already zoomed in: reset offsets and scale
                if (scale.value > 1.01f) {
                    // The offsets run in child coroutines so they animate alongside the scale.
                    launch { ox.animateTo(0f, tween(300)) }
                    launch { oy.animateTo(0f, tween(300)) }
                    scale.animateTo(1f, tween(300))
                    // Runs only after the 300 ms scale animation finishes, because animateTo
                    // suspends until then.
                    onZoom(false)
                } else {
                    // Zoom towards the tapped point, keeping the offset within the scaled bounds
                    val ts = 2.5f
                    launch {
                        // With w=1000, ts=2.5 and tap.x=100, the offset is (500−100)×1.5=600,
                        // which is within ±750; with tap.x=0, it is exactly 750.
                        ox.animateTo(
                            ((w / 2 - tap.x) * (ts - 1)).coerceIn(-w * (ts - 1) / 2, w * (ts - 1) / 2),
                            tween(300)
                        )
                    }
                    launch {
                        oy.animateTo(
                            ((h / 2 - tap.y) * (ts - 1)).coerceIn(-h * (ts - 1) / 2, h * (ts - 1) / 2),
                            tween(300)
                        )
                    }
                    // Unlike the reset, onZoom runs before the scale animation starts.
                    onZoom(true)
                    scale.animateTo(ts, tween(300))
                }
            }
        },
        onTap = { onTap() }
    )
}
