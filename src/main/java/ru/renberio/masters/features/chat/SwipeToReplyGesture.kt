/*
 * Reads one pointer gesture from first down to release and claims it only once the pointer passes
 * slop moving mostly leftward. While claimed, it drags the shared offset and sets or clears the
 * shared fired flag as the threshold is crossed, with a haptic tick on each set. On release it
 * calls onReply if the flag is set, clears the flag and animates the offset back to zero in the
 * given scope.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/** Tracks a leftward swipe on a row; past [threshold] it fires [onReply] on release. */
internal suspend fun AwaitPointerEventScope.swipeToReply(
    slop: Float,
    threshold: Float,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    onReply: () -> Unit,
    offset: Animatable<Float, AnimationVector1D>,
    fired: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var dx = Offset.Zero
    var decided: Boolean? = null
    while (true) {
        val event = awaitPointerEvent()
        val ch = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!ch.pressed) break
        dx += ch.positionChange()
        if (decided == null && dx.getDistance() > slop) {
            // Claims the gesture only if it moves left and its horizontal part exceeds 1.4 times
            // the vertical; for example dx=(-30,20) passes because 30>28.
            decided = dx.x < 0f && Math.abs(dx.x) > Math.abs(dx.y) * 1.4f
            if (!decided) break
        }
        if (decided == true) {
            ch.consume()
            val pulled = max(0f, -dx.x)
            var offV: Float
            if (pulled < threshold) offV = -pulled
            else {
                // Rubber-band resistance beyond the threshold
                val over = pulled - threshold
                // Past the threshold the extra offset approaches 50 but never reaches it; for
                // example over=50 gives 50*(1-1/1.55), about 17.7 beyond the threshold.
                offV = -(threshold + (1f - 1f / (over * 0.55f / 50f + 1f)) * 50f)
            }
            scope.launch { offset.animateTo(offV, tween(60, easing = LinearEasing)) }
            // The flag clears only once the offset is 4 below the threshold, so jitter at the edge
            // does not repeat the haptic.
            if (-offV >= threshold) {
                if (!fired.value) { fired.value = true; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
            } else if (fired.value && -offV < threshold - 4) fired.value = false
        }
    }
    if (decided == true) {
        if (fired.value) onReply()
        fired.value = false
        scope.launch {
            offset.animateTo(0f, tween(260, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)))
        }
    }
}
