package ru.renberio.masters.features.locked

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.model.CommissionBlock
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont

/**
 * A fraction, not a percent: 0.02 of 1000 is 20.
 */
private const val FEE = 0.02  // 2.0 %

// ─────────────────────────────────────────────────────────────────────────────
// Экран-заглушка — полноэкранный заменитель вкладки при locked.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun LockedTabScreen() {
    // spacedBy with CenterVertically centres the whole group; the 80dp bottom padding with none on
    // top lifts it above the true centre.
    Column(
        Modifier.fillMaxSize()
            .background(M.c.bgBase)
            .padding(start = 40.dp, end = 40.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Badge tinted with statusCancel at 14% alpha so it matches the full-strength icon inside
        // it.
        Box(
            Modifier.size(76.dp).clip(RoundedCornerShape(24.dp))
                .background(M.c.statusCancel.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("lock", size = 38.dp, tint = M.c.statusCancel, sw = 1.9f)
        }
        Text("Доступ ограничен", Modifier.padding(top = 6.dp),
            style = mFont(20f, FontWeight.Bold, M.c.textPrimary))
        Text(
            "Баланс ушёл в минус. Пополните счёт — раздел откроется сразу после проверки чека.",
            style = mFont(15f, color = M.c.textSecondary),
            textAlign = TextAlign.Center,
        )
        // Capped at 260dp so the button stays narrow on wide screens.
        BigButton("Пополнить счёт", modifier = Modifier.padding(top = 14.dp).widthIn(max = 260.dp)) {
            // This requests a switch to the Profile tab through PendingNavigation rather than
            // navigating directly.
            PendingNavigation.requestNavigation(Tab.Profile)
        }
    }
}

@Composable
fun CommissionBlockScreen(block: CommissionBlock, locked: Boolean) {
    CommissionBlockContent(block, locked)
}
