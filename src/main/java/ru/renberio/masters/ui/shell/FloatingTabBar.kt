/*
 * Draws the bottom tab bar as a rounded 64dp strip with one equal-width cell per Tab entry. Each
 * cell shows an icon over a one-line title, tinted by selection. The caller owns the selection and
 * learns about taps through onSelect, which is called even for the tab that is already selected.
 */
package ru.renberio.masters.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont

/** The bottom bar of the seven tabs; the selected one is drawn in the accent colour. */
@Composable
fun FloatingTabBar(selected: Tab, onSelect: (Tab) -> Unit, modifier: Modifier = Modifier) {
    val c = M.c
    val shape = RoundedCornerShape(24.dp)
    // The clip comes before the background and border, so the cells and their press feedback stay
    // inside the rounded corners.
    Row(
        modifier
            .padding(horizontal = 8.dp)
            .fillMaxWidth()
            .height(64.dp)
            .clip(shape)
            .background(c.tabbarBg, shape)
            .border(1.dp, c.glassBorder, shape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells follow the declaration order of Tab.entries, and weight 1f splits the width
        // evenly.
        Tab.entries.forEach { t ->
            val tint = if (t == selected) c.accent1 else c.textSecondary
            Column(
                Modifier.weight(1f).clickable(role = Role.Tab) { onSelect(t) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                MIcon(t.icon, 22.dp, tint)
                Text(t.title, style = mFont(9f, color = tint), maxLines = 1)
            }
        }
    }
}
