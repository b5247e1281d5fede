package ru.renberio.masters.features.locked

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.orders.mono

// Composables that draw an uppercase caption, a label and value row for a fee,
// and a tappable link row with an icon.

@Composable
private fun Caption(text: String) = Text(
    text.uppercase(),
    style = mFont(13f, color = M.c.textSecondary).copy(letterSpacing = 0.5.sp),
)

@Composable
private fun FeeRow(label: String, value: String) = Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
) {
    // Both texts align by baseline, which overrides the row's Top alignment, so label and value
    // sit on one baseline. Weight 1f lets the label take the leftover width and pushes the value
    // to the right edge.
    Text(label,
        style = mFont(15f, color = M.c.textSecondary),
        modifier = Modifier.weight(1f).alignByBaseline())
    // Keeps at least 8dp between a long label and the value.
    Spacer(Modifier.size(8.dp))
    Text(value, style = mFont(15f, color = M.c.textPrimary).mono(), modifier = Modifier.alignByBaseline())
}


@Composable
private fun LinkRow(text: String, iname: String, tint: Color, onClick: () -> Unit) {
    // Clickable is applied before padding, so the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background; in the other order the tint would fill square corners.
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(tint),
            contentAlignment = Alignment.Center,
        ) {
            MIcon(iname, 17.dp, Color.White, strokeWidth = 2.2f)
        }
        // Weight 1f takes the leftover width so the chevron stays at the end.
        Text(text,
            style = mFont(16f, color = M.c.textPrimary),
            modifier = Modifier.weight(1f))
        MIcon("chev", 15.dp, M.c.textSecondary.copy(alpha = 0.6f),
            strokeWidth = 2.6f)
    }
}
