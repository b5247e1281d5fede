package ru.renberio.masters.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

// Banner row: leading slot, title and subtitle, trailing slot; the whole row is clickable.
@Composable
private fun Banner(leading: @Composable () -> Unit, title: String, subtitle: String, trailing: @Composable () -> Unit, onClick: () -> Unit) {
    val c = M.c
    val f = 12.dp
    // Modifier order matters: the outer 12dp margin comes before pressable, so it lies outside the
    // clickable area. Clip precedes background so the surface gets rounded corners, and the inner
    // padding follows so the surface also covers it.
    Row(modifier = Modifier.padding(horizontal = f).fillMaxWidth().pressable(onClick = onClick).clip(RoundedCornerShape(16.dp)).background(c.surface).padding(horizontal = 14.dp, vertical = f),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(f)) {
        leading()
        // The weight makes the text take all leftover width, so the trailing slot stays at the end
        // and long text ellipsizes.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, style = mFont(15.5f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = mFont(14.5f, color = c.textPrimary), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // With spacedBy(12dp) on both sides, this gives a 28dp gap (12 + 4 + 12) before the
        // trailing slot.
        Spacer(Modifier.width(4.dp))
        trailing()
    }
}

// Small rounded label; a selected pill uses a tinted background with accent text.
@Composable private fun Pill(text: String, selected: Boolean = false) {
    val c = M.c
    // Selected shows accent text on a 14% accent tint. Unselected shows white text on solid
    // accent.
    Text(text, style = mFont(14f, FontWeight.Bold, if (selected) c.accent1 else Color.White),
        modifier = Modifier.clip(CircleShape)
            .background(if (selected) c.accent1.copy(alpha = .14f) else c.accent1)
            .padding(horizontal = 14.dp, vertical = 8.dp))
}
