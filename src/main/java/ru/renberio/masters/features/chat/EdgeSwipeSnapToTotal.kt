/*
 * Moves the offset instantly to the drag total, clamped at zero so a leftward drag leaves content
 * in place.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceAtLeast
import kotlin.jvm.internal.Ref

internal suspend fun edgeSwipeSnapToTotal(
    dx: Animatable<Float, AnimationVector1D>,
    total: Ref.FloatRef,
) {
    dx.snapTo(total.element.coerceAtLeast(0f))
}
