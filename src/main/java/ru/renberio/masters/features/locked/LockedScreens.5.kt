package ru.renberio.masters.features.locked

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.orders.mono

@Composable
private fun CommissionBlockContent(kz: Boolean) {
    // The local is read here because a CompositionLocal can't be read inside the click lambda,
    // which captures this value instead.
    val clipboard = LocalClipboardManager.current

    // Строка со значением, которое можно выделить или скопировать в буфер обмена
    @Composable
    fun copyRow(value: String, label: String?, message: String) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) gives the value column all leftover width, so the copy button keeps its
            // natural size at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A null label shows the value alone, with no caption line.
                label?.let { Text(it, style = mFont(13f, color = M.c.textSecondary)) }
                // Значение — моноширинный жирный шрифт, выделяемый текст
                SelectionContainer {
                    Text(
                        value,
                        style = mono(mFont(if (kz) 24f else 26f, FontWeight.Bold, M.c.textPrimary)),
                    )
                }
            }
            // Clip comes before background so the tint is pill-shaped. Padding comes after
            // pressable, so the padded area also responds to presses.
            Row(
                Modifier
                    .height(36.dp)
                    .clip(CircleShape)
                    .background(M.c.accent1.copy(alpha = 0.16f))
                    .pressable {
                        // Each press copies the whole value and then shows the toast.
                        clipboard.setText(AnnotatedString(value))
                        MasterToast.show(message)
                    }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MIcon("copy", 15.dp, M.c.accent1, 2.2f)
                Text("Скопировать", style = mFont(14f, FontWeight.SemiBold, M.c.accent1))
            }
        }
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Clip before background rounds the surface fill. Padding last insets the content inside it.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(M.c.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
