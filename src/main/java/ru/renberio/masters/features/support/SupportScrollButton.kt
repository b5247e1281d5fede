/*
 * Draws a round, shadowed button with a down chevron and turns each tap into an increment of a
 * shared integer counter. The button itself does no scrolling, so any effect depends on code that
 * reads scrollRequest.
 */
package ru.renberio.masters.features.support

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIconWord

/** Round button that increments the scroll request counter when tapped. */
@Composable
internal fun AnimatedVisibilityScope.SupportScrollButton(
    scrollRequest: MutableIntState,
) {
    val c = M.c
    val shape = CircleShape
    // Padding comes first, so the box takes 52 dp while the shadow, background and tap area cover
    // only the inner 40 dp circle.
    val buttonModifier = Modifier
        .padding(6.dp)
        .size(40.dp)
        .shadow(
            elevation = 5.dp,
            shape = shape,
            spotColor = Color.Black.copy(alpha = 0.15f),
            ambientColor = Color.Black.copy(alpha = 0.15f)
        )
        .background(c.surface, shape)
    val buttonSource = remember { MutableInteractionSource() }
    // The lambda is remembered so it is reused across recompositions, and incrementing gives every
    // tap, even a repeated one, a new value to observe.
    val onClick = remember<() -> Unit> {
        { scrollRequest.intValue = scrollRequest.intValue + 1 }
    }
    Box(
        modifier = buttonModifier.clickable(
            interactionSource = buttonSource,
            indication = null,
            onClick = onClick
        ),
        contentAlignment = Alignment.Center
    ) {
        MIconWord("chevDown", "Вниз", 18.dp, c.textSecondary, 2.4f)
    }
}
