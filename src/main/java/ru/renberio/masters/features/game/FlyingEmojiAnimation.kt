/*
 * Drives a float animatable from its current value to 1 over 1100 ms, suspending the caller until
 * it finishes or is cancelled.
 */
package ru.renberio.masters.features.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing

internal suspend fun animateFlyingEmoji(animatable: Animatable<Float, AnimationVector1D>) {
    animatable.animateTo(
        targetValue = 1f,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = 1100,
            easing = CubicBezierEasing(0.16f, 1f, 0.30f, 1f)
        )
    )
}
