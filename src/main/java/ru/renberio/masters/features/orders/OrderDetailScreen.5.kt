/*
 * Builds two private pieces of an order detail layout: a labelled row whose value content the
 * caller supplies, and an icon-over-title button meant to share a row evenly with its siblings.
 * Both size themselves with Row weights.
 */
package ru.renberio.masters.features.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

/**
 * Cell gives its content lambda a prepared Modifier instead of applying it itself, so the caller
 * decides which element fills the space after the fixed 112 dp label.
 */
@Composable
private fun Cell(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.(Modifier) -> Unit
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Baseline alignment on label and value lines up their first text lines even when the
        // value wraps.
        Text(label, Modifier.width(112.dp).alignByBaseline(), style = mFont(16f, color = M.c.textPrimary))
        // weight(1f) gives the value all width left after the label and the 10 dp gap.
        content(Modifier.weight(1f).alignByBaseline())
    }
}

/**
 * The RowScope is passed in explicitly because weight is only available inside that scope.
 */
@Composable
private fun QuickAction(scope: RowScope, icon: String, title: String, enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        scope.run { Modifier.weight(1f) }
            .pressable(enabled, 0.95f, onClick = onClick)
            .clip(RoundedCornerShape(12.dp))
            .background(M.c.surface)
            .padding(top = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MIcon(icon, 23.dp, M.c.accent1, 1.8f)
        Text(title, style = mFont(12f, FontWeight.Medium, M.c.accent1))
    }
}
