package ru.renberio.masters.features.orders

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the row by the drag delta, keeping it between a 15% overshoot of the full width and rest.
internal suspend fun snap(offset: Animatable<Float, AnimationVector1D>, d: Float, totalPx: Float) {
    // With totalPx 200 the range is -230..0, so -220 plus a drag of -30 clamps to -230.
    offset.snapTo((offset.value + d).coerceIn(-totalPx * 1.15f, 0f))
}
