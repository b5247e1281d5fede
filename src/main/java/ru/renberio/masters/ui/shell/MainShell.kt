package ru.renberio.masters.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.state.BalanceGate
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.ScheduleBadgeState
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MasterToastOverlay
import ru.renberio.masters.core.ui.design.Motion
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.analytics.AnalyticsScreen
import ru.renberio.masters.features.auth.LoginScreen
import ru.renberio.masters.features.calls.CallOverlay
import ru.renberio.masters.features.chat.ChatScreen
import ru.renberio.masters.features.conference.AssistantCallOverlay
import ru.renberio.masters.features.conference.MasterConferenceCover
import ru.renberio.masters.features.game.GameScreen
import ru.renberio.masters.features.home.HomeScreen
import ru.renberio.masters.features.locked.CommissionBlockScreen
import ru.renberio.masters.features.locked.LockedTabScreen
import ru.renberio.masters.features.orders.OfferOverlay
import ru.renberio.masters.features.orders.OrdersScreen
import ru.renberio.masters.features.profile.ProfileScreen
import ru.renberio.masters.features.push.PushPermissionPrompt
import ru.renberio.masters.features.staff.StaffWebScreen
import ru.renberio.masters.features.support.SupportScreen

/** Одно состояние меню на всё приложение. */
val LocalTabNav = compositionLocalOf { TabNav(Tab.Home) {} }

/** Место под таб-бар. */
val TabBarInset = 74.dp

/** Корень входа — по сессии: логин / рабочий экран / web-приложение для штата. */
@Composable
fun AppRoot() {
    val sessionState by Session.state.collectAsState()
    Box(Modifier.fillMaxSize().background(M.c.bgBase)) {
        when (val s = sessionState) {
            Session.State.Loading -> Unit // короткий старт — просто фон
            Session.State.LoggedOut -> LoginScreen()
            is Session.State.LoggedIn -> {
                PushPermissionPrompt()
                // Штатные роли — веб-кабинет штаба.
                if (s.claims.role in Session.STAFF_ROLES) StaffWebScreen() else MainTabs()
            }
        }
        // It is placed after the session content in the same Box, so toasts draw over the login
        // screen, the staff screen and the tabs alike.
        MasterToastOverlay()
    }
}

/**
 * Основное приложение: 7 табов с нижним меню вкладок.
 *
 * Лениво-персистентно: вкладка рендерится при первом открытии и остаётся в
 * композиции навсегда. Переключение — только alpha+zIndex остальных,
 * без remove/re-add. Overlay-инфраструктура (оффер/звонок/конференция/ассистент)
 * лежит над всеми вкладками.
 */
@Composable
fun MainTabs() {
    val selectedState = rememberSaveable { mutableStateOf(Tab.Home) }
    val selected by selectedState
    // Вкладки, открытые хотя бы раз; множество только растёт.
    val visitedState = remember { mutableStateOf(setOf(Tab.Home)) }
    val visited by visitedState
    val scope = rememberCoroutineScope()

    fun select(tab: Tab) = mainTabsSelect(scope, selectedState, visitedState, tab)

    // Сначала баланс, затем фоновые обновления.
    LaunchedEffect(Unit) {
        // Polling and badge refresh start only after the first load returns. A retry from the
        // error screen calls load alone and does not start them again.
        loadBalanceGate()
        MasterContext.startPolling()
        ScheduleBadgeState.startRefreshing()
    }
    // Leaving the tabs (logout) stops the poll started above.
    DisposableEffect(Unit) { onDispose { MasterContext.stopPolling() } }
    // Подписка на профиль мастера.
    LaunchedEffect(Unit) { snapshotFlow { MasterContext.profile }.collect(MasterProfileCollector) }
    // Внешние запросы на переключение вкладки.
    LaunchedEffect(Unit) {
        // External requests go through select, so they follow the same rules as taps on the tab
        // bar.
        PendingNavigation.requests.collect(TabCollector(scope, selectedState, visitedState))
    }

    // Пока открыта клавиатура, таб-бар прячется.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val gate = BalanceGate.state
    // The tab bar shows only once the balance has loaded and the keyboard is closed. On a chat tab
    // it shows only if that tab is locked, so there is still a way out of the lock screen. For
    // example, Chat with a normal balance hides the bar, and Chat while locked shows it.
    val showsTabBar = gate is BalanceGate.State.Loaded &&
        !imeVisible &&
        (!selected.isChat() || BalanceGate.locked(selected))
    // This value is what TabNav exposes to descendants through LocalTabNav.
    val tab = selected
    CompositionLocalProvider(
        LocalTabNav provides TabNav(tab, ::select),
    ) {
        Box(Modifier.fillMaxSize().background(M.c.bgBase)) {
            when (gate) {
                BalanceGate.State.Loading ->
                    CircularProgressIndicator(
                        Modifier.align(Alignment.Center),
                        color = M.c.accent1,
                    )
                is BalanceGate.State.Failed ->
                    Column(
                        Modifier.align(Alignment.Center).widthIn(max = 260.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Failed shows the gate's own message. The tab bar stays hidden here
                        // because the state is not Loaded.
                        Text(gate.message, style = mFont(17f, color = M.c.textPrimary))
                        BigButton("Повторить", BigKind.Ghost) { scope.launch { BalanceGate.load() } }
                    }
                is BalanceGate.State.Loaded ->
                    // Неактивные вкладки скрыты через alpha+zIndex, но остаются
                    // в композиции после первого открытия.
                    Tab.entries.forEach { t ->
                        if (t in visited) {
                            // Only the active tab gets zIndex 1 and full alpha. Visited inactive
                            // tabs stay composed, invisible and touch-blocked, so they keep their
                            // state between switches.
                            val active = t == selected
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .zIndex(if (active) 1f else 0f)
                                    .alpha(if (active) 1f else 0f)
                                    .then(
                                        if (!active) Modifier.blockTouches() else Modifier,
                                    ),
                            ) { TabContent(t, active) }
                        }
                    }
            }
            // The tab bar sits at z 5, below every overlay (6 to 9), so an offer, call or
            // conference covers it.
            AnimatedVisibility(
                visible = showsTabBar,
                modifier = Modifier.align(Alignment.BottomCenter).zIndex(5f),
                enter = slideInVertically(Motion.spring()) { it } + fadeIn(),
                exit = slideOutVertically(Motion.spring()) { it } + fadeOut(),
            ) {
                TabBarSlot(selectedState, scope, visitedState).run { invoke() }
            }
            // The overlays are composed whatever the balance gate state is, including Loading and
            // Failed.
            Box(Modifier.fillMaxSize().zIndex(6f)) { OfferOverlay() }
            Box(Modifier.fillMaxSize().zIndex(7f)) { CallOverlay() }
            Box(Modifier.fillMaxSize().zIndex(8f)) { MasterConferenceCover() }
            // Звонок ассистента — последним, поверх остального.
            Box(Modifier.fillMaxSize().zIndex(9f)) { AssistantCallOverlay() }
        }
    }
}

@Composable
private fun TabContent(tab: Tab, isSelected: Boolean) {
    // The commission block is checked before the balance block, so if both apply, the commission
    // screen wins.
    val showing = BalanceGate.commission
    if (showing != null && !tab.allowedWhenCommissionBlocked) {
        CommissionBlockScreen(showing, isSelected)
    } else if (BalanceGate.isBlocked && !tab.allowedWhenBalanceBlocked) {
        LockedTabScreen()
    } else {
        when (tab) {
            Tab.Home -> HomeScreen()
            Tab.Orders -> OrdersScreen()
            Tab.Chat -> ChatScreen()
            Tab.Analytics -> AnalyticsScreen()
            Tab.Support -> SupportScreen()
            Tab.Game -> GameScreen()
            Tab.Profile -> ProfileScreen()
        }
    }
}

// Неактивная вкладка прозрачна, но остаётся в дереве — поглощаем все её касания.
private fun Modifier.blockTouches() =
    pointerInput(Unit) { awaitPointerEventScope { blockTouches() } }

/** Every tab switch, from the tab bar or a [PendingNavigation] request, goes through here. */
fun mainTabsSelect(scope: CoroutineScope, selected: MutableState<Tab>, visited: MutableState<Set<Tab>>, tab: Tab) {
    // Order matters: the reselect check compares against the old value of selected, so it has to
    // run before the assignment. Every tab switch goes through here, so the visited set, the back
    // tab and the room refresh stay consistent.
    // Повторный выбор активной чат-вкладки — обновить список комнат.
    if (tab == selected.value && tab.isChat()) scope.launch { MasterContext.refreshRooms() }
    selected.value = tab
    visited.value += tab // лениво-персистентный гейт, см. KDoc MainTabs
    // Чат не запоминаем как вкладку возврата.
    if (!tab.isChat()) MasterContext.backTab = tab
    if (tab == Tab.Chat) scope.launch { MasterContext.refreshRooms() }
}
