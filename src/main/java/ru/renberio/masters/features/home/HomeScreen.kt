package ru.renberio.masters.features.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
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
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.launch
import ru.renberio.masters.AppTheme
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.ScheduleBadgeState
import ru.renberio.masters.core.ui.design.Motion

@Composable
fun HomeScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val weekStats = remember { mutableStateOf<WeekStatsDTO?>(null) }
    val keysInStock = remember { mutableStateOf<Int?>(null) }
    val gameCoins = remember { mutableStateOf<Int?>(null) }
    val roomState = remember { mutableStateOf<HomeChatRoom?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    var selectedRoute by remember { mutableStateOf<HomeRoute?>(null) }
    LaunchedEffect(Unit) {
        loadExtras(weekStats, keysInStock, context, gameCoins, roomState)
    }
    // Следим за счётчиком непрочитанного диалога с диспетчерской.
    LaunchedEffect(Unit) {
        snapshotFlow { MasterContext.dispatchRoom?.unreadCount }
            .collect { count ->
                val current = roomState.value
                if (current != null) roomState.value = current.copy(unreadCount = count ?: current.unreadCount)
            }
    }
    val profile      = MasterContext.profile
    val orders       = MasterContext.orders
    val ordersLoaded = MasterContext.ordersLoaded
    val room         = roomState.value
    val dispatched   = MasterContext.dispatchRoom
    val unread       = dispatched?.unreadCount ?: roomState.value?.unreadCount ?: 0
    val week         = weekStats.value
    val keys         = keysInStock.value
    val needsSched   = ScheduleBadgeState.needsSchedule
    val coins        = gameCoins.value ?: remember(selectedRoute) { HomeLinks.masterCoins(context) }

    val data = HomeData(
        profile, orders, ordersLoaded, room, unread, week, keys, needsSched, coins,
    )

    val detail = HomeLinks.orderDetail
    val keysDetail = HomeLinks.keysScreen
    BackHandler(enabled = selectedRoute != null) { selectedRoute = null }

    // Внутренняя навигация въезжает справа, возврат — слева.
    AnimatedContent(
        targetState = selectedRoute,
        transitionSpec = {
            if (targetState != null) {
                slideInHorizontally(Motion.spring()) { it } togetherWith
                    slideOutHorizontally(Motion.spring()) { -it / 3 }
            } else {
                slideInHorizontally(Motion.spring()) { -it / 3 } togetherWith
                    slideOutHorizontally(Motion.spring()) { it }
            }
        },
        label = "homeRoute",
    ) { route ->
        if (route is HomeRoute.OrderDetail && detail != null) {
            detail(route.id) { selectedRoute = null }
        } else if (route is HomeRoute.Keys && keysDetail != null) {
            keysDetail { selectedRoute = null }
        } else {
            HomeContent(
                data = data,
                refreshing = refreshing.value,
                onRefresh = { scope.launch { refreshHome(refreshing, weekStats, keysInStock, context, gameCoins, roomState) } },
                onOpenOrder = {
                    if (detail != null) selectedRoute = HomeRoute.OrderDetail(it) else HomeLinks.openOrderFallback()
                },
                onOpenKeys = { if (keysDetail != null) selectedRoute = HomeRoute.Keys else HomeLinks.openKeysFallback() },
                onToggleTheme = { newLight -> AppTheme.set(context, if (newLight) "light" else "dark") },
                dutyToggle = { DutyToggleRow() },
            )
        }
    }
}

private sealed interface HomeRoute {
    data class OrderDetail(val id: Int) : HomeRoute
    data object Keys : HomeRoute
}

private suspend fun loadExtras(
    weekStats: MutableState<WeekStatsDTO?>,
    keysInStock: MutableState<Int?>,
    context: Context,
    gameCoins: MutableState<Int?>,
    room: MutableState<HomeChatRoom?>,
) {
    MasterContext.orders?.let { ScheduleBadgeState.update(it) }
    runCatching { ApiClient.v1Service.getWeekStats().stats }.onSuccess {
        MasterContext.commitWeekStats(it)
        weekStats.value = it
    }
    runCatching { ApiClient.v1Service.getFillKeysStatus().keys.size }.onSuccess {
        keysInStock.value = it
        MasterContext.commitKeysInStock(it)
    }
    runCatching { MasterEconomyStoreHttpClient(HttpClient(OkHttp)).statusInfo() }.onSuccess { stats ->
        MasterContext.coins = stats.gameCoins
    }.onFailure {
        MasterGameStatsStore(context).load()?.let { MasterContext.coins = it.coins }
    }
    runCatching { ApiClient.v1Service.getChatRooms().rooms }.onSuccess { rooms ->
        val main = rooms.firstOrNull { it.type == "master_dispatcher" }
            ?: rooms.firstOrNull { it.type == "main" }
            ?: rooms.firstOrNull()
        room.value = main?.let { HomeChatRoom(it.id, it.name, it.roomRating, it.unreadCount) }
    }
}

private suspend fun refreshHome(
    refreshing: MutableState<Boolean>,
    weekStats: MutableState<WeekStatsDTO?>,
    keysInStock: MutableState<Int?>,
    context: Context,
    gameCoins: MutableState<Int?>,
    room: MutableState<HomeChatRoom?>,
) {
    refreshing.value = true
    kotlinx.coroutines.delay(120)
    loadExtras(weekStats, keysInStock, context, gameCoins, room)
    refreshing.value = false
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun HomeContent(
    data: HomeData,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onOpenOrder: (Int) -> Unit,
    onOpenKeys: () -> Unit,
    onToggleTheme: (Boolean) -> Unit,
    dutyToggle: @Composable () -> Unit,
) {
    val isFirstRun = HomeEmptyState.isFirstRunEmpty(
        data.profile?.name,
        data.orders.size,
        data.week?.ordersCompleted,
    )
    val refreshState = rememberPullToRefreshState()
    val content: @Composable () -> Unit = {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Padding.md, vertical = Padding.md),
            // Между блоками страницы один общий отступ.
            verticalArrangement = Arrangement.spacedBy(Padding.md),
        ) {
            item {
                ProfileCard(profile = data.profile, placeholder = isFirstRun)
            }
            item {
                // Переключатель «Я работаю / Работу окончил» — после заголовка, над блоком статуса.
                dutyToggle()
            }
            item {
                StatusRow(
                    weekStats = data.week,
                    keysInStock = data.keysInStock,
                    needsSchedule = data.needsSchedule,
                    onOpenKeys = onOpenKeys,
                )
            }
            when {
                data.orders.isNotEmpty() -> item {
                    ActiveOrdersList(orders = data.orders, onOpenOrder = onOpenOrder)
                }
                data.ordersLoaded -> item {
                    EmptyState(variant = if (isFirstRun) EmptyVariant.FirstRun else EmptyVariant.NoOrdersYet)
                }
                else -> Unit
            }
            item {
                ShelfLinks(
                    orderCount = data.orders.size,
                    brigadeUnreadCount = data.room?.unreadCount ?: 0,
                    dispatchUnreadCount = data.dispatchUnread,
                )
            }
            if (data.week?.missedUnpaid == true || data.week?.limitExceeded == true) {
                item { WarningsBlock(week = data.week, missedUnpaid = data.week?.missedUnpaid == true) }
            }
            item {
                NotificationsRow(coins = data.coins, room = data.room, dispatchRoom = null)
            }
            item {
                Appearance(onToggleTheme = onToggleTheme)
            }
        }
    }
    if (isFirstRun) {
        content()
    } else {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            state = refreshState,
            // Индикатор обновления — белый спиннер на синей пилюле.
            indicator = {
                PullToRefreshDefaults.LoadingIndicator(
                    state = refreshState,
                    isRefreshing = refreshing,
                    containerColor = MasterTheme.colors.blueFg,
                    color = Color.White,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = Padding.sm),
                )
            },
        ) {
            content()
        }
    }
}
