/*
 * Renders the home screen's order views: a full card with actions and a compact list row.
 * HomeOrderCard stacks a header, the custom two-column LabelGrid and a row of three equal
 * CardButtons. HomeOrderRow puts a time column beside a column of number capsule, status pill,
 * optional urgent badge, address and a status-dependent subline. Both take their address text from
 * orderAddress and their day and time labels from OrderDates. There is no shared state: open
 * actions go to caller callbacks, while call and route actions pass the composition's context to
 * OrderRoute.
 */
package ru.renberio.masters.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import ru.renberio.masters.core.model.MStatus
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.TypeDot
import ru.renberio.masters.core.model.OrderStatusPill
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.SoftPill
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.hex

/** Адрес заказа с номером квартиры — общий хелпер карточек. */
private fun orderAddress(order: Order): String {
    // The structured address wins over clientAddress, and a fixed placeholder ends the chain, so
    // the result is never null.
    val base = order.address?.address ?: order.clientAddress ?: "Адрес в карточке заказа"
    // The flat is appended only when isShowFlat is true and flat is non-null, e.g. base "ул.
    // Ленина 5" with flat 12 gives "ул. Ленина 5, кв. 12".
    return if (order.isShowFlat && order.flat != null) "$base, кв. ${order.flat}" else base
}

/** Карточка заказа: заголовок [title] с номером и статусом, метки «Когда»/«Адрес»/«Проблема», кнопки «Открыть», «Позвонить», «Маршрут». */
@Composable
fun HomeOrderCard(order: Order, title: String, onOpen: () -> Unit) {
    val c = M.c
    val ctx = LocalContext.current
    val day = OrderDates.visitDay(order)
    // Tomorrow is tested before today; any other day falls back to its short label, and then gets
    // the visit time appended, as in "Сегодня, <time>".
    val first = when { OrderDates.isTomorrow(day) -> "Завтра"; OrderDates.isToday(day) -> "Сегодня"; else -> OrderDates.shortLabel(day) }
    val then = "$first, ${OrderDates.time(order)}"

    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(1.dp, RoundedCornerShape(16.dp), ambientColor = Color.Black.copy(0.08f), spotColor = Color.Black.copy(0.08f))
            .clip(RoundedCornerShape(16.dp))
            .background(c.bubbleIn),
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missing type is passed as an empty string.
            TypeDot(order.type ?: "")
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title only the width left after the dot and pill, so a long
            // title is cut to one ellipsized line instead of pushing the status off the row.
            Text("$title №${order.displayNumber}", style = mFont(15.5f, FontWeight.Bold, c.textPrimary), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(4.dp))
            SoftPill(order.status.title, MStatus.color(order.status))
        }
        LabelGrid(
            listOf("Когда" to then, "Адрес" to orderAddress(order), "Проблема" to (order.reasonAppeal ?: order.type ?: "—")),
            Modifier.padding(start = 12.dp, end = 12.dp, top = 0.dp, bottom = 10.dp),
        )
        // This hairline separator spans the full card width between the grid and the buttons.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
        Row(
            Modifier.fillMaxWidth().height(40.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CardButton("Открыть", onOpen)
            Box(Modifier.width(0.5.dp).fillMaxHeight().background(c.separator))
            // The context is read during composition and captured here, because the click lambda
            // runs outside composition.
            CardButton("Позвонить") { OrderRoute.callClient(ctx, order) }
            Box(Modifier.width(0.5.dp).fillMaxHeight().background(c.separator))
            CardButton("Маршрут") { OrderRoute.open(ctx, order) }
        }
    }
}

/** Двухколоночная сетка меток: левая колонка = max ширина меток, правая = остаток ширины. */
@Composable
private fun LabelGrid(items: List<Pair<String, String>>, modifier: Modifier) {
    val c = M.c
    Layout(
        modifier = modifier.fillMaxWidth(),
        content = {
            items.forEach { (l, v) ->
                Text(l, style = mFont(14.5f, color = c.textSecondary))
                Text(v, style = mFont(14.5f, color = c.textPrimary))
            }
        },
        measurePolicy = remember {
            // The policy reads nothing from the composable's parameters, so remember without keys
            // reuses one instance across recompositions without going stale.
            MeasurePolicy { measurables, constraints ->
                val gap = 10.dp.roundToPx()
                val rowGap = 3.dp.roundToPx()
                // Children alternate label, value, so even indices are labels; minWidth is reset
                // to 0 because fillMaxWidth hands down a minimum equal to the full width, which
                // would stretch each label.
                val leads = measurables.filterIndexed { i, _ -> i % 2 == 0 }
                    .map { it.measure(constraints.copy(minWidth = 0)) }
                val w0 = leads.maxOf { it.width }
                // The value column gets what remains after the widest label and the gap: 300 px
                // wide, widest label 70 px, 10 px gap gives values 220 px. The result is clamped
                // at 0.
                val valueMaxWidth = (constraints.maxWidth - w0 - gap).coerceAtLeast(0)
                val vals = measurables.filterIndexed { i, _ -> i % 2 == 1 }
                    .map { it.measure(constraints.copy(minWidth = 0, maxWidth = valueMaxWidth)) }
                // Each row is as tall as the taller of its pair, so a wrapped address raises only
                // its own row.
                val heights = leads.indices.map { max(leads[it].height, vals[it].height) }
                // Gaps go only between rows: three rows add two row gaps.
                val total = heights.sum() + rowGap * (heights.size - 1).coerceAtLeast(0)
                layout(constraints.maxWidth, total) {
                    var y = 0
                    leads.indices.forEach { i ->
                        leads[i].place(0, y)
                        // Every value starts at the same x, just past the widest label, which
                        // keeps the value column aligned.
                        vals[i].place(w0 + gap, y)
                        y += heights[i] + rowGap
                    }
                }
            }
        },
    )
}

/**
 * As a RowScope extension each button takes weight(1f), so the three buttons split the row width
 * equally.
 */
@Composable
private fun RowScope.CardButton(text: String, onClick: () -> Unit) {
    val c = M.c
    Box(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .pressable(scaleDown = 0.97f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = mFont(14.5f, FontWeight.SemiBold, color = c.accent1))
    }
}

/** Строка списка: слева время и дата, справа номер, статус, тип, адрес и причина обращения
 *  либо доход по выполненному заказу. */
@Composable
fun HomeOrderRow(order: Order, rate: Double?, currency: String?, onClick: () -> Unit) {
    val c = M.c
    // Дата строки: для закрытых заказов — день закрытия (если известен), иначе плановый день визита.
    val isClosed = order.status == OrderStatus.Ready || order.status == OrderStatus.MasterRefusal || order.status == OrderStatus.ClientRefusal
    // The closing day is consulted only for closed orders, and a null closing day falls back to
    // the visit day.
    val day = (if (isClosed) OrderDates.closedDay(order) else null) ?: OrderDates.visitDay(order)
    val date = OrderDates.shortLabel(day)
    // Нижняя строка зависит от статуса: Выполнен → «Ваш доход … · чек …», иначе → причина/тип обращения.
    val sub = if (order.status == OrderStatus.Ready) {
        // The order's city currency takes precedence over the currency passed in by the caller.
        val cur = order.city?.currency ?: currency
        "Ваш доход ${MasterMoney.format(MasterMoney.income(order, rate), cur)} · чек ${MasterMoney.format(MasterMoney.clean(order), cur)}"
    } else order.reasonAppeal ?: order.type ?: ""
    // A non-null deadline drives both the capsule's border colour and the badge below.
    val urgentDeadline = OrderDates.urgentDeadline(order)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .pressable(scaleDown = 0.99f, onClick = onClick)
            .padding(start = 10.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 46 dp width keeps the time column aligned from row to row.
        Column(Modifier.width(46.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(OrderDates.time(order), style = mFont(15f, FontWeight.SemiBold, color = c.textPrimary).tnum())
            Text(date, style = mFont(11f, FontWeight.Medium, color = c.textSecondary))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The cancelled flag here is set whenever an urgent deadline exists.
                OrderNumberCapsule(order.displayNumber, cancelled = urgentDeadline != null)
                // The second argument tells the pill whether enRouteAt is set.
                OrderStatusPill(order.status, order.enRouteAt != null)
                // This weighted spacer pushes the type dot to the far right of the header row.
                Spacer(Modifier.weight(1f))
                TypeDot(order.type ?: "")
            }
            if (urgentDeadline != null) {
                UrgentBadge(OrderDates.hhmm(urgentDeadline))
            }
            Text(
                orderAddress(order),
                style = mFont(14f, color = c.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subline is skipped when the order is not Ready and has neither a reason nor a
            // type.
            if (sub.isNotEmpty()) {
                Text(sub, style = mFont(13f, color = c.textSecondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Капсула номера заказа «№…»; при [cancelled] рамка окрашивается цветом отмены. */
@Composable
fun OrderNumberCapsule(number: String, cancelled: Boolean = false) {
    val c = M.c
    Box(
        Modifier
            .height(24.dp)
            .border(1.dp, if (cancelled) c.statusCancel.copy(alpha = 0.45f) else c.outline, CircleShape)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("№$number", style = mFont(13f, color = c.textPrimary).tnum())
    }
}

/** Бейдж «Срочно · до {время}»: иконка zap и текст цвета #C62828 на фоне #E53935 с прозрачностью 12%. */
@Composable
fun UrgentBadge(until: String) {
    // The same tint colours both the icon and the text.
    val tint = hex(0xC62828)
    Row(
        Modifier
            .height(22.dp)
            .clip(CircleShape)
            .background(hex(0xE53935).copy(alpha = 0.12f))
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        MIcon("zap", 11.dp, tint, 3f)
        Text("Срочно · до $until", style = mFont(12f, FontWeight.ExtraBold, color = tint))
    }
}
