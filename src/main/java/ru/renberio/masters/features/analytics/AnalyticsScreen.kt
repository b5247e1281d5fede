/*
 * Renders the analytics tab from the shared order list. AnalyticsScreen keeps the chosen span and
 * custom date range, asks MasterContext for a refresh, and passes MasterContext's orders, load
 * flag, percent and currency into AnalyticsContent, which holds no data state of its own.
 * AnalyticsContent builds an AnalyticsModel from those inputs on every recomposition and draws
 * four KPI cards, a bar chart and the recent orders list from it. AnalyticsHeader changes the span
 * and custom range only through callbacks, and its date picker dialog limits each end of the range
 * by the other end and by today.
 */
package ru.renberio.masters.features.analytics

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.OrderTypeGroup
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MSegmented
import ru.renberio.masters.core.ui.design.Motion
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.SegItem
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.home.Plural
import ru.renberio.masters.features.home.tnum
import ru.renberio.masters.ui.shell.TabBarInset

/**
 * Formats the custom range bounds as day, abbreviated month and year with Russian month names,
 * followed by the quoted literal suffix.
 */
private val pickerFormat = DateTimeFormatter.ofPattern("d MMM yyyy 'г.'", Locale("ru"))

/**
 * Owns all mutable screen state and passes it down with setter lambdas, so AnalyticsContent and
 * the header only read values and report changes.
 */
@Composable
fun AnalyticsScreen() {
    val scope = rememberCoroutineScope()
    // Only the span is saveable and survives activity recreation; the custom start and end use
    // plain remember and return to their defaults when that happens.
    var span by rememberSaveable { mutableStateOf(Span.Week) }
    // The default custom range covers seven calendar days inclusive: today minus six days through
    // today.
    var start by remember { mutableStateOf(LocalDate.now().minusDays(6)) }
    var end by remember { mutableStateOf(LocalDate.now()) }
    var refreshing by remember { mutableStateOf(false) }

    // The Unit key runs this refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { MasterContext.refreshOrders() }

    // Pull-to-refresh sets refreshing to true before awaiting MasterContext.refreshOrders and back
    // to false after it returns, so the indicator stays visible for the whole call.
    AnalyticsContent(
        orders = MasterContext.orders,
        ordersLoaded = MasterContext.ordersLoaded,
        percent = MasterContext.percent,
        currency = MasterContext.currency,
        span = span,
        onSpan = { span = it },
        customStart = start,
        customEnd = end,
        onCustomStart = { start = it },
        onCustomEnd = { end = it },
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; MasterContext.refreshOrders(); refreshing = false } },
    )
}

/**
 * The current date comes in as today, so the model's periods and the picker's date limits are both
 * computed against that one date.
 */
@Composable
fun AnalyticsContent(
    orders: List<Order>,
    ordersLoaded: Boolean,
    percent: Double?,
    currency: String?,
    span: Span,
    onSpan: (Span) -> Unit,
    customStart: LocalDate,
    customEnd: LocalDate,
    onCustomStart: (LocalDate) -> Unit = {},
    onCustomEnd: (LocalDate) -> Unit = {},
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    today: LocalDate = LocalDate.now(),
) {
    val c = M.c
    // The model is not remembered, so every recomposition recomputes it from the current orders,
    // span and range; all figures, bars and recent rows below come from it.
    val m = AnalyticsModel(orders, percent, span, customStart, customEnd, today)

    Column(
        Modifier
            .fillMaxSize()
            .background(c.bgBase),
    ) {
        AnalyticsHeader(
            percent,
            span,
            onSpan,
            customStart,
            customEnd,
            onCustomStart,
            onCustomEnd,
            today
        )
        // The header sits outside the pull-to-refresh box, so it stays fixed while only the
        // figures and lists below it scroll and refresh.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The bottom padding adds TabBarInset to the 24 dp, so the last recent row can still
            // scroll clear of the tab bar.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp + TabBarInset),
            ) {
                // Until the orders have loaded, only a small spinner is shown, and nothing is read
                // from the model.
                if (!ordersLoaded) {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.CenterHorizontally).padding(top = 40.dp)
                            .size(22.dp),
                        color = c.textSecondary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    val now = m.now
                    val before = m.before
                    // The order total counts closed orders and refusals together: 8 closed and 2
                    // refusals give 10.
                    val total = now.count + now.refusals

                    Column(
                        Modifier
                            .padding(horizontal = 12.dp)
                            .padding(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The turnover and income cards pass the model's delta against the
                            // previous period; when it returns null, Kpi falls back to its period
                            // text.
                            Kpi(
                                "Оборот",
                                MasterMoney.format(now.turnover, currency),
                                span,
                                m.delta(now.turnover, before.turnover)
                            )
                            Kpi(
                                "Мой доход",
                                MasterMoney.format(now.income, currency),
                                span,
                                m.delta(now.income, before.income)
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // This card passes no delta, so its subtitle always shows, coloured as
                            // cancelled when there is at least one refusal and as done otherwise.
                            Kpi(
                                "Заказов",
                                "$total",
                                span,
                                subtitle = "закрыто ${now.count} · ${now.refusals} ${
                                    Plural.pick(
                                        now.refusals, "отказ", "отказа", "отказов",
                                    )
                                }",
                                statColor = if (now.refusals > 0) c.statusCancel else c.statusDone,
                            )
                            // The average check divides turnover by closed orders plus refusals: a
                            // turnover of 12000 over 10 gives 1200. A total of zero shows 0.0
                            // instead of dividing by zero.
                            Kpi(
                                "Средний чек",
                                MasterMoney.format(if (total > 0) now.turnover / total else 0.0, currency),
                                span,
                                subtitle = "по закрытым и отказам",
                                statColor = c.textSecondary,
                            )
                        }
                    }

                    // The chart title comes from the model with the currency, and the bars come
                    // from the same model instance as the cards.
                    SectionLabel(m.chartTitle(currency))
                    Box(
                        Modifier
                            .padding(horizontal = 12.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(c.surface)
                            .padding(14.dp),
                    ) {
                        IncomeBars(m.bars())
                    }

                    SectionLabel("Последние заказы")
                    val recent = m.recent
                    if (recent.isEmpty()) {
                        Text(
                            "Пока нет заказов за этот период",
                            Modifier
                                .insetGroup()
                                .fillMaxWidth()
                                .padding(16.dp),
                            style = mFont(
                                14f,
                                color = c.textSecondary
                            ),
                        )
                    } else {
                        Column(Modifier.insetGroup()) {
                            recent.forEachIndexed { i, order ->
                                RecentRow(order, percent, currency)
                                // Separators go only between rows: with three orders, they follow
                                // rows 0 and 1 and not the last one.
                                if (i < recent.size - 1) RowSeparator(55.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the title, the span selector and, for the custom span, the date pills, and opens one date
 * picker dialog for whichever end is being edited.
 */
@Composable
private fun AnalyticsHeader(
    percent: Double?,
    span: Span,
    onSpan: (Span) -> Unit,
    customStart: LocalDate,
    customEnd: LocalDate,
    onCustomStart: (LocalDate) -> Unit,
    onCustomEnd: (LocalDate) -> Unit,
    today: LocalDate,
) {
    val c = M.c
    // Which date is being picked: 0 = start, 1 = end, null = no dialog.
    var picking by remember { mutableStateOf<Int?>(null) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.tabbarBg)
            .statusBarsPadding(),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .height(44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        ) {
            Text("Аналитика", style = mFont(17f, FontWeight.SemiBold, c.textPrimary))
            // With no percent known, a generic subtitle replaces the personal percentage line.
            val subtitle = percent?.let { "Ваш процент ${Plural.percent(it)}" }
                ?: "Оборот и доход за период"
            Text(subtitle, style = mFont(13f, color = c.textSecondary))
        }
        Spacer(Modifier.height(8.dp))
        // Bottom padding shrinks to 2 dp while the custom span is active, because the date row
        // below then adds its own top and bottom spacing.
        MSegmented(
            listOf(
                SegItem(Span.Week, "Неделя"),
                SegItem(Span.Month, "Месяц"),
                SegItem(Span.Custom, "Период"),
                SegItem(Span.All, "Всё время"),
            ),
            span,
            onSpan,
            Modifier
                .padding(horizontal = 12.dp)
                .padding(bottom = if (span == Span.Custom) 2.dp else 10.dp),
        )
        // The date row slides in from half its own height above and slides back out the same way,
        // fading as it goes.
        AnimatedVisibility(
            visible = span == Span.Custom,
            enter = fadeIn() + slideInVertically(Motion.spring(), initialOffsetY = { -it / 2 }),
            exit = fadeOut() + slideOutVertically(Motion.spring(), targetOffsetY = { -it / 2 }),
        ) {
            Row(
                Modifier
                    .padding(top = 8.dp)
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("С", style = mFont(14f, color = c.textSecondary))
                // Tapping a pill only sets picking; the dialog further down then appears for that
                // end.
                DatePill(customStart.format(pickerFormat)) { picking = 0 }
                Text("по", style = mFont(14f, color = c.textSecondary))
                DatePill(customEnd.format(pickerFormat)) { picking = 1 }
            }
        }
        Box(Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(c.separator))
    }
    // The dialog and its picker state exist only while picking is non-null; resetting it to null
    // removes both.
    picking?.let { which ->
        val lo = if (which == 0) LocalDate.MIN else minOf(customStart, today)
        val hi = if (which == 0) maxOf(customEnd, today) else maxOf(today, customStart)
        // The Material DatePicker works in UTC epoch milliseconds, so the day is turned into UTC
        // midnight here, and both isSelectableDate and save read it back in UTC, so the same
        // calendar day comes back.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (if (which == 0) customStart else customEnd)
                .atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    val d =
                        Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
                    return d >= lo && d <= hi
                }
            },
        )
        // A null selection leaves both dates unchanged, but the dialog still closes.
        fun save() {
            state.selectedDateMillis?.let { ms ->
                val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                if (which == 0) onCustomStart(d) else onCustomEnd(d)
            }
            picking = null
        }
        // There is only a confirm action; dismissing the dialog any other way clears picking and
        // drops the selection.
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                Text(
                    "Готово",
                    Modifier.padding(16.dp).pressable { save() },
                    style = mFont(17f, FontWeight.SemiBold, c.accent1),
                )
            },
            colors = DatePickerDefaults.colors(containerColor = c.surface),
        ) {
            DatePicker(
                state = state, showModeToggle = false,
                colors = DatePickerDefaults.colors(
                    containerColor = c.surface,
                    selectedDayContainerColor = c.accent1,
                    todayContentColor = c.accent1,
                    todayDateBorderColor = c.accent1,
                ),
            )
        }
    }
}

/**
 * Shows a rounded, pressable date label that shrinks slightly when pressed and calls onClick.
 */
@Composable
private fun DatePill(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(M.c.field)
            .pressable(scaleDown = 0.97f, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        style = mFont(17f, color = M.c.textPrimary),
    )
}

/**
 * A delta takes priority over the subtitle; with neither, the text depends on the span. A delta of
 * -12 shows "↓ 12%", and 0 counts as up and shows "↑ 0%" in the done colour.
 */
@Composable
private fun RowScope.Kpi(
    title: String,
    value: String,
    span: Span,
    delta: Int? = null,
    subtitle: String? = null,
    statColor: Color = M.c.statusDone,
) {
    val c = M.c
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(title, style = mFont(13f, color = c.textSecondary))
        // The value stays on one line and is clipped without an ellipsis, so a very long amount is
        // cut off at the card's edge.
        Text(value, style = mFont(21f, FontWeight.Bold, c.textPrimary).tnum(), maxLines = 1,
            softWrap = false, overflow = TextOverflow.Clip)
        if (delta != null) {
            val up = delta >= 0
            Text(
                (if (up) "↑" else "↓") + " " + kotlin.math.abs(delta) + "%",
                style = mFont(12.5f, FontWeight.SemiBold, if (up) c.statusDone else c.statusCancel),
            )
        } else if (subtitle != null) {
            Text(subtitle, style = mFont(12.5f, FontWeight.SemiBold, statColor), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        } else {
            Text(
                if (span == Span.All) "за всё время" else "нет данных для сравнения",
                style = mFont(12.5f, color = c.textSecondary),
            )
        }
    }
}

/**
 * An order's city currency takes priority over the screen-wide currency for every amount in the
 * row.
 */
@Composable
private fun RecentRow(order: Order, percent: Double?, currency: String?) {
    val c = M.c
    val group = OrderTypeGroup.of(order.type)
    val cur = order.city?.currency ?: currency
    val isReady = order.status == OrderStatus.Ready
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(29.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(group.color),
            contentAlignment = Alignment.Center,
        ) { MIcon(group.icon, 17.dp, Color.White, 2.2f) }

        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                "№${order.displayNumber}",
                style = mFont(16f, FontWeight.SemiBold, c.textPrimary).tnum(),
            )
            // Ready orders show their check amount from MasterMoney.clean; any other status shows
            // its title in lower case.
            val status =
                if (isReady) "чек ${MasterMoney.format(MasterMoney.clean(order), cur)}"
                else order.status.title.lowercase()
            Text(
                "${OrderDates.shortLabel(OrderDates.closedDay(order))} · $status",
                style = mFont(13f, color = c.textSecondary),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(4.dp))
        // Only ready orders show a "+" income computed with the master's percent, in the done
        // colour; every other status shows a zero amount in the new-status colour.
        Text(
            if (isReady) "+${MasterMoney.format(MasterMoney.income(order, percent), cur)}"
            else MasterMoney.format(0.0, cur),
            style = mFont(
                16f, FontWeight.SemiBold,
                if (isReady) c.statusDone else c.statusNew
            ).tnum(),
        )
    }
}
