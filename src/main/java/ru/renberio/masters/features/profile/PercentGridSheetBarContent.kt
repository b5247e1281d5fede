/*
 * Draws a two-layer progress bar: a full-width translucent track and, on top of it, a green bar
 * whose width is the available width scaled by fill(info).
 */
package ru.renberio.masters.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.model.AvgCheck
import ru.renberio.masters.core.ui.design.MColors

/** Содержимое [BoxWithConstraintsScope] для полосы заполнения в PercentGridSheet. */
internal class PercentGridSheetBarContent(
    private val c: MColors,
    private val info: AvgCheck,
    private val green: Color,
) {
    /**
     * Takes the caller's constraint scope so the bar width can be computed from its maxWidth; both
     * boxes share the 8.dp height and circular clip, so their edges line up.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        //  трек + ваша доля
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape)
                .background(c.textSecondary.copy(alpha = 0.25f))
        )
        // Emitted second, so it paints over the track; for example, maxWidth 300.dp with fill 0.4
        // gives a 120.dp bar.
        Box(
            Modifier
                .width(scope.maxWidth * fill(info))
                .height(8.dp)
                .clip(CircleShape)
                .background(green)
        )
    }
}
