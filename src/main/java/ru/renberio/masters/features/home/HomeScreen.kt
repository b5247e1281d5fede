/*
 * Renders the master's home tab in Compose and moves between it and two nested screens. HomeScreen
 * keeps the screen's remembered state, starts loadExtras once, follows the dispatch room's unread
 * count, and packs everything into a HomeData snapshot on each recomposition. AnimatedContent
 * shows either HomeContent or a nested order-detail or keys composable taken from HomeLinks; when
 * one of those is null, a HomeLinks fallback runs instead. HomeContent and its private cards read
 * only HomeData, and leave the screen through callbacks or PendingNavigation tab requests.
 * Pull-to-refresh goes through refreshHome, which raises the refreshing flag around a second
 * loadExtras call.
 */
package ru.renberio.masters.features.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import ru.renberio.masters.AppTheme
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.ScheduleBadgeState
import ru.renberio.masters.core.ui.design.Motion
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.draw.shadow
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
import ru.renberio.masters.ui.shell.TabBarInset
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.draw.clip
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.ui.design.SoftPill
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import ru.renberio.masters.core.ui.design.pressable
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.heightIn
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.features.game.JackpotData

/**
 * Entry composable of the home tab: it owns the loaded extras, the refresh flag and the nested
 * route, and passes them down as plain values and callbacks so HomeContent keeps no data state of
 * its own.
 */
@Composable
fun HomeScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each of these four holders starts as null, and the sections below treat null as "not
    // loaded": WeekCard is skipped, the keys subtitle stays empty and the coin balance falls back
    // or shows a dash.
    val weekStats = remember { mutableStateOf<WeekStatsDTO?>(null) }
    val keysInStock = remember { mutableStateOf<Int?>(null) }
    val gameCoins = remember { mutableStateOf<Int?>(null) }
    val roomState = remember { mutableStateOf<HomeChatRoom?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Null means the home content is shown; a non-null HomeRoute picks a nested screen and also
    // enables the BackHandler below.
    var selectedRoute by remember { mutableStateOf<HomeRoute?>(null) }
    // Keyed on Unit, so the load runs once when HomeScreen enters composition and not on each
    // recomposition; later reloads go through refreshHome.
    LaunchedEffect(Unit) {
        loadExtras(weekStats, keysInStock, context, gameCoins, roomState)
    }
    // Следим за счётчиком непрочитанного диалога с диспетчерской.
    LaunchedEffect(Unit) {
        // snapshotFlow emits whenever the snapshot state read in the block changes, so the local
        // room copy keeps up with unread counts from MasterContext without another load.
        snapshotFlow { MasterContext.dispatchRoom?.unreadCount }
            .collect { count ->
                val current = roomState.value
                // Changes the local room only after it has been loaded. A null count keeps the old
                // value: with 3 unread stored and dispatchRoom gone, the copy still holds 3.
                if (current != null) roomState.value = current.copy(unreadCount = count ?: current.unreadCount)
            }
    }
    // These values are read on each recomposition and bundled into HomeData below, so every
    // section sees the same snapshot.
    val profile      = MasterContext.profile
    val orders       = MasterContext.orders
    val ordersLoaded = MasterContext.ordersLoaded
    val room         = roomState.value
    val dispatchRoom = MasterContext.dispatchRoom
    // Picks the unread count in priority order: the live dispatch room, then the locally loaded
    // room, then 0 when neither exists.
    val unread       = dispatchRoom?.unreadCount ?: roomState.value?.unreadCount ?: 0
    val week         = weekStats.value
    val keys         = keysInStock.value
    val needsSched   = ScheduleBadgeState.needsSchedule
    // Uses the loaded coin balance when present. Otherwise it asks HomeLinks.masterCoins, and
    // because that result is remembered with selectedRoute as key, it is fetched again each time
    // the route changes, for example after returning from a nested screen.
    val coins        = gameCoins.value ?: remember(selectedRoute) { HomeLinks.masterCoins(context) }

    // Arguments are positional, so their order must match the HomeData constructor exactly.
    val data = HomeData(
        profile, orders, ordersLoaded, room, unread, week, keys, needsSched, coins,
    )

    // Both nested screens are optional composables: when one is null, the matching tap calls a
    // HomeLinks fallback and selectedRoute is left unchanged.
    val detail = HomeLinks.orderDetail
    val keysDetail = HomeLinks.keysScreen
    // While a nested screen is open, system back only clears the route; on the home content the
    // handler is disabled and back goes to the default handling.
    BackHandler(enabled = selectedRoute != null) { selectedRoute = null }

    // Внутренняя навигация въезжает справа, возврат — слева.
    AnimatedContent(
        targetState = selectedRoute,
        transitionSpec = {
            if (targetState != null) {
                // Going deeper, the new screen slides in from the full width on the right while
                // the old one drifts a third of its width to the left.
                slideInHorizontally(Motion.spring()) { it } togetherWith
                    slideOutHorizontally(Motion.spring()) { -it / 3 }
            } else {
                // Going back reverses this: home returns from a third of its width on the left and
                // the nested screen leaves to the right.
                slideInHorizontally(Motion.spring()) { -it / 3 } togetherWith
                    slideOutHorizontally(Motion.spring()) { it }
            }
        },
        label = "homeRoute",
    ) { route ->
        if (route is HomeRoute.OrderDetail && detail != null) {
            // The close callback clears selectedRoute, which plays the reverse transition. Both
            // the route type and the non-null composable are checked; if either fails, HomeContent
            // is shown.
            detail(route.id) { selectedRoute = null }
        } else if (route is HomeRoute.Keys && keysDetail != null) {
            keysDetail { selectedRoute = null }
        } else {
            // Refresh is launched in the remembered scope, so it outlives recompositions but is
            // cancelled when HomeScreen leaves composition. The theme callback maps true to
            // "light" and false to "dark" for AppTheme.set.
            HomeContent(
                data = data,
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch { refreshHome(refreshing, weekStats, keysInStock, context, gameCoins, roomState) } },
                onOpenOrder = {
                    if (detail != null) selectedRoute = HomeRoute.OrderDetail(it) else HomeLinks.openOrderFallback()
                },
                onOpenKeys = { if (keysDetail != null) selectedRoute = HomeRoute.Keys else HomeLinks.openKeysFallback() },
                onThemeChange = { newLight -> AppTheme.set(context, if (newLight) "light" else "dark") },
                shiftCard = { DutyToggleRow() },
            )
        }
    }
}

/**
 * Drives the pull-to-refresh indicator: it sets the flag, reloads the same four holders as the
 * initial load, then clears the flag.
 */
private suspend fun refreshHome(
    refreshing: MutableState<Boolean>,
    weekStats: MutableState<WeekStatsDTO?>,
    keysInStock: MutableState<Int?>,
    context: Context,
    gameCoins: MutableState<Int?>,
    room: MutableState<HomeChatRoom?>,
) {
    refreshing.value = true
    // Waits 120 ms before loading, so the indicator stays visible at least that long even when
    // loading returns at once.
    kotlinx.coroutines.delay(120)
    loadExtras(weekStats, keysInStock, context, gameCoins, room)
    refreshing.value = false
}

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
    onThemeChange: (Boolean) -> Unit = {},
    shiftCard: @Composable () -> Unit = {},
) {
    // Visibility of the notifications sheet. This state lives inside HomeContent, so it is dropped
    // once AnimatedContent replaces the content with a nested screen.
    var openNotifications by remember { mutableStateOf(false) }
    val c = M.c
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgBase),
    ) {
        // The header sits outside PullToRefreshBox, so it stays fixed while the sections below
        // scroll and refresh.
        HomeHeader(
            data = data,
            onBellClick = { openNotifications = true },
            onThemeChange = onThemeChange,
        )

        // The indicator follows isRefreshing from the caller. A pull only calls onRefresh, and the
        // caller is responsible for setting and clearing the flag.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The extra bottom padding of TabBarInset keeps the last sections scrollable out from
            // under the area that inset reserves.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp + TabBarInset),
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
                    // The whole schedule prompt is composed only while ScheduleBadgeState reports
                    // that a schedule is needed.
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
                                // A single tap does two things: it asks the shell to switch to the
                                // Profile tab and sets ScheduleRequest.open. The lambda is
                                // remembered without keys because it captures nothing that
                                // changes.
                                PendingNavigation.requestNavigation(Tab.Profile)
                                ScheduleRequest.open = true
                            }
                        },
                    )
                }

                // ── Заказы ──
                if (!data.ordersLoaded) {
                    // Shown until orders are loaded. It does not hide the sections below, so a
                    // current order, if known, can appear under the spinner.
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
                    // The branches are checked in order: an in-progress order is labelled that way
                    // even if MStatus also counts its status as urgent; any other non-urgent order
                    // is "next".
                    val hint = when {
                        current.status == OrderStatus.InProgress -> "В работе"
                        MStatus.isUrgent(current.status) -> "Новый заказ"
                        else -> "Следующий"
                    }
                    // The open lambda is remembered with onOpenOrder and the order as keys, so it
                    // is rebuilt only when one of them changes.
                    HomeOrderCard(
                        order = current,
                        title = hint,
                        onOpen = remember(onOpenOrder, current) { { onOpenOrder(current.id) } },
                    )
                }

                // The empty state needs all three conditions: loading finished, no orders today
                // and no current order. Before loading ends, only the spinner shows.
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
                    // The label carries the count, e.g. three remaining orders give "Ещё сегодня ·
                    // 3".
                    SectionLabel("Ещё сегодня · ${rest.size}")
                    // заказы сегодня — одна группа со списком; разделитель с отступом 68
                    Column(modifier = Modifier.insetGroup()) {
                        rest.forEachIndexed { i, order ->
                            HomeOrderRow(
                                order = order,
                                rate = data.percent,
                                currency = data.currency,
                                onClick = remember(onOpenOrder, order) { { onOpenOrder(order.id) } },
                            )
                            // Separators go only between rows: with 3 rows they follow indexes 0
                            // and 1, never the last row.
                            if (i < rest.size - 1) RowSeparator(68.dp)
                        }
                    }
                }

                // ── Диспетчерская ──
                SectionLabel("Диспетчерская")
                // The title comes from operatorName for the last message's sender. It becomes
                // "Оператор" when there is no dispatch room or operatorName returns null.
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
                            // Red counter badge; the 22 dp minimum keeps one digit round, and the
                            // horizontal padding lets longer numbers widen it.
                            Box(
                                modifier = Modifier
                                    .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
                                    .background(M.c.danger, RoundedCornerShape(50))
                                    .border(1.dp, M.c.danger.copy(alpha = 0.5f), RoundedCornerShape(50))
                                    .padding(horizontal = 6.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Counts of 100 or more are capped as "99+", while 99 still shows
                                // as "99".
                                Text(
                                    text = if (unread >= 100) "99+" else "$unread",
                                    style = mFont(11f, FontWeight.Bold, Color.White),
                                    maxLines = 1,
                                )
                            }
                        } else {
                            // With no unread messages, a plain chevron takes the badge's place.
                            MIcon(name = "chevron-r", size = 12.dp, tint = M.c.textPlaceholder)
                        }
                    },
                    onClick = remember { { PendingNavigation.requestNavigation(Tab.Chat) } },
                )

                // The extra banners sit in the same scroll column, so they also get the tab-bar
                // bottom padding.
                Extras(data, onOpenKeys)
            }
        }
    }

    // The sheet is composed after the Column, outside the scroll content, and dismissing it clears
    // the flag.
    if (openNotifications) {
        NotificationsSheet(onDismiss = { openNotifications = false })
    }
}

/**
 * Hero card with today's earnings, a closed-orders pill, an optional percentage pill and a
 * progress bar of closed against all of today's orders.
 */
@Composable
private fun EarnCard(data: HomeData) {
    val c = M.c
    val done = data.doneToday.size      // уже закрытые сегодня
    val active = data.activeToday.size  // в работе сегодня
    val total = done + active           // знаменатель: сегодняшние заказы
    val pct = data.percent

    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(c.surface).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Заработано сегодня", style = mFont(13f, color = c.textSecondary))
        Text(MasterMoney.format(data.earned, data.currency), maxLines = 1,
            style = mFont(34f, FontWeight.Bold, color = c.textPrimary).tnum())
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Левый счётчик — выполненные сегодняшние заказы.
            SoftPill("$done ${Plural.pick(done, "заказ закрыт", "заказа закрыто", "заказов закрыто")}", c.statusDone)
            // The percentage pill appears only for a known, positive rate; null or 0 hides it.
            if (pct != null && pct > 0) SoftPill("ваш процент ${Plural.percent(pct)}", c.accent1)
        }
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Example: 3 closed and 1 active gives total 4, the text "1 в работе сегодня · закрыто
            // 3 из 4", and a bar fraction of 0.75.
            Text("$active в работе сегодня · закрыто $done из $total", style = mFont(12.5f, color = c.textSecondary))
            // With no orders today the fraction is set to 0.0 directly, avoiding 0.0/0, which
            // would be NaN.
            ProgressTrack(if (total > 0) done.toDouble() / total else 0.0, c.statusDone)
        }
    }
}

// Banner row: leading slot, title and subtitle, trailing slot; the whole row is clickable.
@Composable
private fun Banner(leading: @Composable () -> Unit, title: String, subtitle: String, trailing: @Composable () -> Unit, onClick: () -> Unit) {
    val c = M.c
    val f = 12.dp
    // Modifier order matters: the outer 12 dp margin comes before pressable, so the touch area is
    // the card itself, and clip comes before background so the fill gets rounded corners.
    Row(modifier = Modifier.padding(horizontal = f).fillMaxWidth().pressable(onClick = onClick).clip(RoundedCornerShape(16.dp)).background(c.surface).padding(horizontal = 14.dp, vertical = f),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(f)) {
        leading()
        // The weighted text column takes all leftover width, which keeps the trailing slot at the
        // right edge. The title is cut to one line, the subtitle to two.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, style = mFont(15.5f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = mFont(14.5f, color = c.textPrimary), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(4.dp))
        trailing()
    }
}

// Small rounded label; a selected pill uses a tinted background with accent text.
@Composable private fun Pill(text: String, selected: Boolean = false) {
    val c = M.c
    // When not selected, the pill shows white text on a solid accent1 background.
    Text(text, style = mFont(14f, FontWeight.Bold, if (selected) c.accent1 else Color.White),
        modifier = Modifier.clip(CircleShape)
            .background(if (selected) c.accent1.copy(alpha = .14f) else c.accent1)
            .padding(horizontal = 14.dp, vertical = 8.dp))
}

// Карточка недели: доход, изменение к прошлой неделе, место в рейтинге,
// столбчатый график по дням и статистика заказов.
@Composable
private fun WeekCard(dto: WeekStatsDTO) {
    // Weekly summary card; the whole card is pressable and asks for the Analytics tab.
    val c = M.c
    // The peak is at least 1.0, so bar heights never divide by zero. Example: days peaking at 5000
    // make a 2500 day 32 dp tall.
    val peak = max(1.0, dto.days.maxOrNull() ?: 1.0)
    // Изменение дохода в процентах; null, если на прошлой неделе дохода не было.
    val delta: Int? = if (dto.incomePrev > 0.0) {
        ((dto.income - dto.incomePrev) / dto.incomePrev * 100).roundToInt()
    } else {
        null
    }
    // Monday-first labels; index i lines up with dto.days[i] and with todayIndex.
    val dayNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

    Column {
        SectionLabel("Эффективность недели")
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .pressable { PendingNavigation.requestNavigation(Tab.Analytics) }
                .clip(RoundedCornerShape(16.dp))
                .background(c.surface)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconTile("pulse", c.statusDiag)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    Text(
                        MasterMoney.format(dto.income, dto.currency) + " за неделю",
                        style = mFont(16f, FontWeight.Bold, c.textPrimary),
                    )
                    // Example: income 12000 against 10000 last week gives delta 20, shown as "↑
                    // 20%" in the done colour. A delta of 0 has no arrow and also uses the done
                    // colour; only negative values use the cancel colour.
                    if (delta != null) {
                        val arrow = if (delta > 0) "↑" else if (delta < 0) "↓" else ""
                        Text(
                            arrow + " " + abs(delta) + "% к прошлой неделе",
                            style = mFont(
                                13.5f,
                                FontWeight.SemiBold,
                                if (delta < 0) c.statusCancel else c.statusDone,
                            ),
                        )
                    } else {
                        // Covers a previous income of zero or less, where a percentage cannot be
                        // computed.
                        Text(
                            "на прошлой неделе дохода не было",
                            style = mFont(13.5f, color = c.textSecondary),
                        )
                    }
                }
                val place = dto.place
                val placeOf = dto.placeOf
                // The rank badge needs both numbers and more than one participant, so "1 место из
                // 1" is never shown.
                if (place != null && placeOf != null && placeOf > 1) {
                    Spacer(Modifier.width(4.dp))
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(c.statusDiag.copy(alpha = 0.14f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "$place место",
                            style = mFont(12.5f, FontWeight.ExtraBold, c.statusDiag),
                        )
                        // Adds " в <city>" only when a city is present, e.g. "из 40 в Казань".
                        val cityPart = dto.city?.let { " в $it" } ?: ""
                        Text(
                            "из $placeOf$cityPart",
                            style = mFont(11f, FontWeight.SemiBold, c.statusDiag),
                        )
                    }
                }
            }

            // Столбцы по дням: сегодня — акцент, будущие дни — фон поля, прошедшие — приглушённый акцент.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Always draws seven bars: missing days count as 0 through getOrElse, and entries
                // past index 6 are ignored.
                for (i in 0 until 7) {
                    val value = dto.days.getOrElse(i) { 0.0 }
                    // Today gets the accent, later days the field colour, earlier days a faded
                    // accent. If todayIndex is -1, every index is greater, so all bars use the
                    // field colour.
                    val barColor = when {
                        i == dto.todayIndex -> c.accent1
                        i > dto.todayIndex -> c.field
                        else -> c.accent1.copy(alpha = 0.3f)
                    }
                    // The height is max(4, 64 × value / peak) dp, so empty days still show a 4 dp
                    // stub and the peak day fills the 64 dp row.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(max(4.0, 64 * (value / peak)).toFloat().dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(barColor)
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (i in 0 until 7) {
                    // Uses the same todayIndex check as the bars, so today's label and bar are
                    // highlighted together.
                    val isToday = i == dto.todayIndex
                    Text(
                        dayNames[i],
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = mFont(
                            11.5f,
                            if (isToday) FontWeight.Bold else FontWeight.Normal,
                            if (isToday) c.accent1 else c.textSecondary,
                        ),
                    )
                }
            }

            // Hairline divider, 0.5 dp high, between the chart and the order statistics.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(c.separator)
            )

            // The weighted spacer pushes the average-check text to the right edge, leaving the
            // counts on the left.
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    buildAnnotatedString {
                        append("Заказов: ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(dto.orders.toString())
                        }
                        append(" · отказов: ")
                        // Refusals are shown in the cancel colour only when there is at least one;
                        // zero stays in the primary text colour.
                        withStyle(
                            SpanStyle(
                                color = if (dto.refusals > 0) c.statusCancel else c.textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                        ) {
                            append(dto.refusals.toString())
                        }
                    },
                    style = mFont(13f, color = c.textSecondary),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    buildAnnotatedString {
                        append("Средний чек: ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(MasterMoney.format(dto.average, dto.currency))
                        }
                    },
                    style = mFont(13f, color = c.textSecondary),
                )
            }
        }
    }
}

/**
 * Extras section: the key shop banner, the support banner,
 * and the game card with the master coin balance.
 */
@Composable
private fun Extras(data: HomeData, onKeysClick: () -> Unit) {
    // Read once here and used for the game card's title colour.
    val c = M.c

    SectionLabel("Магазин ключей")
    // The stock suffix appears only for a positive count: null or 0 gives "", and 5 gives " · в
    // наличии 5".
    val keysSub = data.keysInStock?.let { if (it > 0) " · в наличии $it" else "" } ?: ""
    // onKeysClick comes from HomeScreen, which either opens the nested keys route or calls the
    // keys fallback.
    Banner(
        leading = { MIcon("key") },
        title = "Ключи Windows, Office",
        subtitle = "К вашему заказу" + keysSub,
        trailing = { Chevron() },
        onClick = onKeysClick,
    )

    SectionLabel("Техподдержка")
    // Unlike the keys banner, this one does not use a callback; it asks the shell for the Support
    // tab directly.
    Banner(
        leading = { MIcon("help") },
        title = "ИИ-помощник",
        subtitle = "Подскажет по ремонту · отвечает 24/7",
        trailing = { Chevron() },
        onClick = { PendingNavigation.requestNavigation(Tab.Support) },
    )

    SectionLabel("Игра")
    // One gold colour drives the icon tile, the card tint at 12 % alpha and the solid play button.
    val gold = hex(0xFF9F0A)
    // The whole card is one pressable that requests the Game tab; the "Играть" box below has no
    // click handler of its own.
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
                // Shows "—" both when the balance is unknown and when JackpotData.grouped returns
                // null for it.
                val coins = data.masterCoins?.let { JackpotData.grouped(it) ?: "—" } ?: "—"
                Text(
                    "Ваши Мастер-Коины: " + coins,
                    style = mFont(13.5f, color = hex(0xC77800)),
                )
            }
        }
        // The 44 dp minimum height keeps the button's look the same whatever the text size.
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
