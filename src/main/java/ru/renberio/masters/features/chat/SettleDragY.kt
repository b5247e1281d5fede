package ru.renberio.masters.features.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ru.renberio.masters.core.ui.design.Motion

/** Spring back to the rest position after a drag that did not close the viewer. */
internal suspend fun settleDragY(dragY: Animatable<Float, AnimationVector1D>) {
    // Zero is the rest offset; a later drag's snapTo interrupts this spring.
    dragY.animateTo(0f, Motion.spring())
}
