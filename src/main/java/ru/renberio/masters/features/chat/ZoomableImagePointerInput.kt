package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer input loop for [TGZoomableImage]: handles pinch-to-zoom (≥2 pointers)
 * and drag-pan (single pointer while zoomed).
 *
 * Gated on `additionalPointer || scale.value > 1.01f`: single pointers at scale=1
 * are left unconsumed and don't touch the scale or offsets. The gesture ends once
 * no pointer is pressed.
 */
suspend fun PointerInputScope.zoomableImagePointerInput(
    scale: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    onZoom: (Boolean) -> Unit,
    ox: Animatable<Float, AnimationVector1D>,
    oy: Animatable<Float, AnimationVector1D>,
    w: Float,
    h: Float,
) {
    awaitEachGesture {
        // Accepts a down already consumed by a child, so pinch and pan still start over clickable
        // content.
        awaitFirstDown(requireUnconsumed = false)
        do {
            val e = awaitPointerEvent()
            if (e.changes.none { it.pressed }) return@awaitEachGesture
            val additionalPointer = e.changes.count { it.pressed } >= 2
            if (additionalPointer || scale.value > 1.01f) {
                val z = e.calculateZoom()
                val p = e.calculatePan()
                // Zoom is clamped to 1–4: at scale 3, a pinch factor of 2 gives 4, not 6.
                val ns = (scale.value * z).coerceIn(1f, 4f)
                scope.launch { zoomAnimation(scale, ns, ox, p, oy, w, h, scope) }
                // Uses the clamped scale and the gate's 1.01 threshold.
                onZoom(ns > 1.01f)
                // Consuming every change keeps enclosing scrolls or pagers from also handling the
                // drag.
                e.changes.forEach { it.consume() }
            }
        } while (true)
    }
}

/**
 * One pinch/pan step: the scale follows the fingers and the offsets move by the pan, kept inside
 * the zoomed image (±w·(s−1)/2), so at scale 1 the image is centred again.
 */
internal suspend fun zoomAnimation(
    scale: Animatable<Float, AnimationVector1D>,
    ns: Float,
    ox: Animatable<Float, AnimationVector1D>,
    p: Offset,
    oy: Animatable<Float, AnimationVector1D>,
    w: Float,
    h: Float,
    scope: CoroutineScope,
) {
    scale.snapTo(ns)
    val mx = w * (ns - 1) / 2
    val my = h * (ns - 1) / 2
    scope.launch { ox.snapTo((ox.value + p.x).coerceIn(-mx, mx)) }
    oy.snapTo((oy.value + p.y).coerceIn(-my, my))
}
