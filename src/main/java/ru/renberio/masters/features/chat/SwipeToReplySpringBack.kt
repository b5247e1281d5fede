/*
 * Springs the reply-swipe offset back to zero, with 0.78 damping, a little bouncier than the
 * edge-swipe spring.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun swipeToReplySpringBack(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f, spring(dampingRatio = 0.78f, stiffness = 438.6490844928604.toFloat()))
}
