package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Follow the finger during the drag — no animation. */
internal suspend fun snapDragY(
    dragY: Animatable<Float, AnimationVector1D>,
    total: Offset,
) {
    // snapTo stops any running spring, so the view tracks total.y exactly.
    dragY.snapTo(total.y)
}
