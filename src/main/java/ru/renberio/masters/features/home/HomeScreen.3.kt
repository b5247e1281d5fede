package ru.renberio.masters.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.SoftPill
import ru.renberio.masters.core.ui.design.mFont

@Composable
private fun EarnCard(data: HomeData) {
    val c = M.c
    val done = data.doneToday.size      // уже закрытые сегодня
    val active = data.activeToday.size  // в работе сегодня
    // Only today's closed and active orders count, so the bar and the "из" text share one
    // denominator.
    val total = done + active           // знаменатель: сегодняшние заказы
    val pct = data.percent

    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(c.surface).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Заработано сегодня", style = mFont(13f, color = c.textSecondary))
        Text(MasterMoney.format(data.earned, data.currency), maxLines = 1,
            style = tnum(mFont(34f, FontWeight.Bold, color = c.textPrimary)))
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Левый счётчик — выполненные сегодняшние заказы.
            SoftPill("$done ${Plural.pick(done, "заказ закрыт", "заказа закрыто", "заказов закрыто")}", c.statusDone)
            // The percent pill shows only for a known, positive percent. Null or zero hides it.
            if (pct != null && pct > 0) SoftPill("ваш процент ${Plural.percent(pct)}", c.accent1)
        }
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("$active в работе сегодня · закрыто $done из $total", style = mFont(12.5f, color = c.textSecondary))
            // With no orders today total is 0, so progress falls back to 0.0 instead of NaN from
            // 0/0. For example, 3 closed and 1 active give 0.75.
            ProgressTrack(if (total > 0) done.toDouble() / total else 0.0, c.statusDone)
        }
    }
}
