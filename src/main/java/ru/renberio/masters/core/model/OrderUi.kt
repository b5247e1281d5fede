/*
 * Compose helpers that draw an order's status as a colored pill and its type as a round icon
 * badge. The pill's label and color come from the status through MStatus, except that accepted
 * orders in transit get a fixed label and color. The badge takes its color and icon from
 * OrderTypeGroup.of, applied to the raw type string.
 */
package ru.renberio.masters.core.model

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.SolidPill
import ru.renberio.masters.core.ui.design.hex

/** "В пути" для принятого заказа при inTransit, иначе — название статуса заказа. */
@Composable
fun OrderStatusPill(status: OrderStatus, inTransit: Boolean = false) {
    val label = if (inTransit && status == OrderStatus.Accepted) "В пути" else status.title
    // inTransit only matters for Accepted; every other status keeps its MStatus title and color.
    val color = if (inTransit && status == OrderStatus.Accepted) hex(0x5AC8FA) else MStatus.color(status)
    SolidPill(label, color, if (inTransit && status == OrderStatus.Accepted) true else MStatus.darkText(status))
}

@Composable
fun TypeDot(raw: String, size: Dp = 24.dp) {
    val g = OrderTypeGroup.of(raw)
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(g.color),
        contentAlignment = Alignment.Center,
    ) { MIcon(g.icon, size * 0.5f, Color.White, 2.4f) }
}
