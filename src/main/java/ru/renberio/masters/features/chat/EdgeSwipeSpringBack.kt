/*
 * Springs the edge-swipe offset back to zero when a released drag doesn't reach the back
 * threshold.
 */
package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun edgeSwipeSpringBack(dx: Animatable<Float, AnimationVector1D>) {
    dx.animateTo(0f, spring(dampingRatio = 0.86f, stiffness = 385.5314219175531.toFloat()))
}
