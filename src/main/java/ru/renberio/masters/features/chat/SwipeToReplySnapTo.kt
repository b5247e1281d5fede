/*
 * Sets the reply-swipe offset straight to the given value, without animation.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeToReplySnapTo(
    offset: Animatable<Float, AnimationVector1D>,
    off: Float,
) {
    offset.snapTo(off)
}
