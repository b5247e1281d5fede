/*
 * Wraps the bubble path from tgBubblePath in a Compose Shape, so the same outline can both draw a
 * background and clip content. The mine, tail and first flags are passed through unchanged.
 */
package ru.renberio.masters.features.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import ru.renberio.masters.features.support.tgBubblePath

/** Форма пузыря как [Shape] — её можно подать в Modifier.background и clip. */
class BubbleShape(private val mine: Boolean, private val tail: Boolean, private val first: Boolean = true) : Shape {
    /**
     * A new path is built for each size; layoutDirection is ignored, so the shape is not mirrored
     * for right-to-left layouts.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(tgBubblePath(size, mine, tail, density.density, first))
}
