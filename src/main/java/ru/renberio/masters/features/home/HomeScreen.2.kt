package ru.renberio.masters.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.model.MStatus
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.schedule.ScheduleRequest
import ru.renberio.masters.ui.shell.tabBarInset

// Main content of the home screen: header, then pull-to-refresh with the earn card, the week card,
// the schedule prompt, the current order, today's remaining orders and the dispatch section.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeContent(
    data: HomeData,
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    onOpenOrder: (Int) -> Unit = {},
    onOpenKeys: () -> Unit = {},
    onNotificationsToggle: (Boolean) -> Unit = {},
    shiftCard: @Composable () -> Unit = {},
) {
    // Local UI state: the header opens the sheet and dismissing it clears the flag. It is not
    // saved across process recreation.
    var openNotifications by remember { mutableStateOf(false) }
    val c = M.c
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgBase),
    ) {
        HomeHeader(
            data = data,
            onOpen = { openNotifications = true },
            onToggle = onNotificationsToggle,
        )

        // Only the scrolling body is inside the pull-to-refresh box, so the header stays fixed
        // while refreshing.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The extra bottom padding of tabBarInset keeps the last sections scrollable out from
            // under the area that inset reserves.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp + tabBarInset),
            ) {
                // ── Hero ──
                Box(
                    modifier = Modifier.padding(top = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) { EarnCard(data) }

                // ── Неделя ──
                data.week?.let { WeekCard(it) }

                // ── Отметить смену ──
                shiftCard()

                // ── Нужно сделать — расписание ──
                if (data.needsSchedule) {
                    SectionLabel("Нужно сделать")
                    Banner(
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(width = 38.dp, height = 44.dp)
                                    .shadow(4.dp, RoundedCornerShape(6.dp))
                                    .background(c.danger, RoundedCornerShape(6.dp))
                                    .border(1.dp, c.danger.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center,
                            ) { MIcon(name = "edit", size = 18.dp, tint = Color.White) }
                        },
                        title = "Выберите выходные",
                        subtitle = "Неделя ${ScheduleDates.weekLabel()} — отправьте график на согласование",
                        trailing = {
                            Box(
                                modifier = Modifier
                                    .background(M.c.danger.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
                                    .border(1.dp, M.c.danger.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                            ) {
                                Text(
                                    "Важно",
                                    style = mFont(11f, FontWeight.Bold, M.c.danger),
                                    maxLines = 1,
                                )
                            }
                        },
                        onClick = remember {
                            {
                                // Requests the Profile tab first, then raises
                                // ScheduleRequest.open. Both are global objects, so the lambda can
                                // be remembered without keys.
                                PendingNavigation.requestNavigation(Tab.Profile)
                                ScheduleRequest.open = true
                            }
                        },
                    )
                }

                // ── Заказы ──
                if (!data.ordersLoaded) {
                    // The spinner only reflects ordersLoaded. A non-null current order is still
                    // rendered below it while loading.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 30.dp)
                            .size(22.dp),
                        color = c.textSecondary,
                        strokeWidth = 2.dp,
                    )
                }
                val current = data.current
                if (current != null) {
                    SectionLabel("Сейчас")
                    // Branch order matters. An in-progress order is labelled "В работе" even if
                    // MStatus.isUrgent would also accept its status, so urgency is only checked
                    // for orders not yet in progress.
                    val hint = when {
                        current.status == OrderStatus.InProgress -> "В работе"
                        MStatus.isUrgent(current.status) -> "Новый заказ"
                        else -> "Следующий"
                    }
                    // The click lambda is re-created whenever onOpenOrder or the current order
                    // changes, so it never opens a stale id.
                    HomeOrderCard(
                        current = current,
                        hint = hint,
                        onClick = remember(onOpenOrder, current) { { onOpenOrder(current.id) } },
                    )
                }

                // The empty state is shown only after orders have loaded, so it never appears
                // alongside the spinner. It checks todayOrders, not rest, and also requires that
                // no current order exists.
                if (data.ordersLoaded && data.todayOrders.isEmpty() && current == null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        MIcon(
                            name = "inbox",
                            size = 38.dp,
                            tint = c.textSecondary.copy(alpha = 0.7f),
                            strokeWidth = 1.4f,
                        )
                        Text("На сегодня заказов нет", style = mFont(15f, FontWeight.SemiBold, c.textPrimary))
                        Text(
                            "Новые заказы придут уведомлением и появятся во вкладке «Заказы».",
                            style = mFont(14f, color = c.textSecondary),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                val rest = data.rest
                if (rest.isNotEmpty()) {
                    // The count in the label is the size of rest, the same list rendered below.
                    SectionLabel("Ещё сегодня · ${rest.size}")
                    // заказы сегодня — одна группа со списком; разделитель с отступом 68
                    Column(modifier = Modifier.insetGroup()) {
                        rest.forEachIndexed { i, order ->
                            HomeOrderRow(
                                order = order,
                                percent = data.percent,
                                currency = data.currency,
                                onClick = remember(onOpenOrder, order) { { onOpenOrder(order.id) } },
                            )
                            // Separators go only between rows, never after the last one: three
                            // rows give two separators. The 68.dp inset matches the grouped-list
                            // layout described above.
                            if (i < rest.size - 1) RowSeparator(68.dp)
                        }
                    }
                }

                // ── Диспетчерская ──
                SectionLabel("Диспетчерская")
                // Falls back to "Оператор" both when there is no dispatch room and when
                // operatorName returns null for the last message's sender.
                val operatorTitle = data.dispatchRoom
                    ?.let { it.operatorName(data.dispatchRoom?.lastMessage?.senderId) ?: "Оператор" }
                    ?: "Оператор"
                Banner(
                    leading = {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .shadow(4.dp, RoundedCornerShape(8.dp))
                                .background(M.c.info, RoundedCornerShape(8.dp))
                                .border(1.dp, M.c.info.copy(alpha = 0.55f), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center,
                        ) { MIcon(name = "message", size = 18.dp, tint = Color.White, strokeWidth = 2.2f) }
                    },
                    title = operatorTitle,
                    subtitle = ChatPreview.text(data.dispatchRoom?.lastMessage),
                    trailing = {
                        val unread = data.dispatchUnread
                        if (unread > 0) {
                            // The 22.dp minimum with 50% corners keeps a single digit in a circle.
                            // Longer counts widen it into a pill through the horizontal padding.
                            Box(
                                modifier = Modifier
                                    .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
                                    .background(M.c.danger, RoundedCornerShape(50))
                                    .border(1.dp, M.c.danger.copy(alpha = 0.5f), RoundedCornerShape(50))
                                    .padding(horizontal = 6.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // maxLines = 1 keeps "99+" on one line inside the fixed-height
                                // badge.
                                Text(
                                    text = if (unread >= 100) "99+" else "$unread",
                                    style = mFont(11f, FontWeight.Bold, Color.White),
                                    maxLines = 1,
                                )
                            }
                        } else {
                            MIcon(name = "chevron-r", size = 12.dp, tint = M.c.textPlaceholder)
                        }
                    },
                    onClick = remember { { PendingNavigation.requestNavigation(Tab.Chat) } },
                )

                Extras(data, onOpenKeys)
            }
        }
    }

    // The sheet is placed after the main Column, outside the scrolling and refreshing content.
    if (openNotifications) {
        NotificationsSheet(onDismiss = { openNotifications = false })
    }
}
