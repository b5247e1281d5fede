/*
 * Slides the offset to the full width over 220 ms, easing out, then calls onBack and snaps the
 * offset back to zero.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

internal suspend fun edgeSwipeAnimateBack(
    dx: Animatable<Float, AnimationVector1D>,
    onBack: () -> Unit,
    width: MutableFloatState,
) {
    dx.animateTo(
        width.floatValue,
        animationSpec = tween(220, easing = LinearOutSlowInEasing),
    )
    onBack()
    // This runs only after onBack returns, so dx ends at zero rather than at width.
    dx.snapTo(0f)
}
