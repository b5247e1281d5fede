package ru.renberio.masters.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.game.JackpotData

/**
 * Extras section: the key shop banner, the support banner,
 * and the game card with the master coin balance.
 */
@Composable
private fun Extras(data: HomeData, onKeysClick: () -> Unit) {
    val c = M.c

    SectionLabel("Магазин ключей")
    // The stock count is appended only when it is positive. Null or 0 gives no suffix, so 5 keys
    // gives "К вашему заказу · в наличии 5".
    val keysSub = data.keysInStock?.let { if (it > 0) " · в наличии $it" else "" } ?: ""
    Banner(
        icon = { MIcon("key") },
        title = "Ключи Windows, Office",
        subtitle = "К вашему заказу" + keysSub,
        trailing = { ChevronForward() },
        onClick = onKeysClick,
    )

    SectionLabel("Техподдержка")
    Banner(
        icon = { MIcon("help") },
        title = "ИИ-помощник",
        subtitle = "Подскажет по ремонту · отвечает 24/7",
        trailing = { ChevronForward() },
        onClick = { PendingNavigation.requestNavigation(Tab.Support) },
    )

    SectionLabel("Игра")
    val gold = hex(0xFF9F0A)
    // Modifier order sets the layout: the 12dp horizontal padding stays outside the tinted
    // background, and the 14dp padding falls inside it.
    Column(
        modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth()
            .pressable(onClick = { PendingNavigation.requestNavigation(Tab.Game) })
            .clip(RoundedCornerShape(16.dp)).background(gold.copy(alpha = 0.12f)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile("gamepad", gold)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    "Джекпот мастера",
                    style = mFont(16f, FontWeight.Bold, c.textPrimary),
                )
                // Shows "—" both when no balance is loaded and when JackpotData.grouped returns
                // null for the value, so a present balance can still render as a dash.
                val coins = data.masterCoins?.let { JackpotData.grouped(it) ?: "—" } ?: "—"
                Text(
                    "Ваши Мастер-Коины: " + coins,
                    style = mFont(13.5f, color = hex(0xC77800)),
                )
            }
        }
        // This box has no click handler of its own. Taps on it reach the card's pressable, and
        // heightIn keeps it at least 44dp tall.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp)).background(gold),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Играть",
                style = mFont(15f, FontWeight.Bold, Color.White),
            )
        }
    }
}
