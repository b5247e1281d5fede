package ru.renberio.masters.features.locked

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.model.CommissionBlock
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont

/** Перед принятием: плашка о долге, неактивная кнопка «принять» и переход к оплате долга. */
@Composable
fun CommissionAcceptBlock(block: CommissionBlock) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(hex(0xF3A54A, 0.16f)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MIcon("lock", size = 20.dp, color = hex(0xF3A54A), strokeWidth = 2.2f)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Кабинет закрыт за долг", style = mFont(15f, FontWeight.SemiBold, hex(0xB26A00)))
            // A missing or non-numeric due amount is shown as zero debt instead of failing, so
            // "1500.50" reads as 1500.5 and "abc" reads as 0.0.
            Text(
                "Долг ${MasterMoney.format(block.due.toDoubleOrNull() ?: 0.0, block.currency)}. Принять заказ можно после оплаты и подтверждения чека.",
                style = mFont(14f, color = hex(0xB26A00)),
            )
        }
    }
    // The 0.6 alpha dims the accept button so it reads as unavailable.
    Box(Modifier.alpha(0.6f)) {
        // The click handler is empty, so accepting an order from this block never does anything
        // until the debt is paid.
        BigButton("Принять после оплаты", BigKind.Ghost, false, onClick = {})
    }
    // This requests the Home tab through PendingNavigation rather than opening a payment screen
    // here.
    BigButton("Оплатить долг", onClick = { PendingNavigation.requestNavigation(Tab.Home) })
}
