/*
 * Shows the master's orders as a list split into three segments, grouped by day, with swipe
 * actions on each row and an order card that slides over the list. OrdersScreen holds which card
 * is open, and OrdersListBody reads MasterContext, builds the day groups with groups() and shares
 * its busy and detail states with the row content and swipeActions. Each swipe handler (accept,
 * enRoute, onSite) follows the same order: set busy, call the API or a fresh OrderDetailViewModel,
 * show a toast, refresh the orders, then clear busy. The close action instead puts a view model
 * into detail, and CloseOrderSheet stays on screen until it clears detail. SwipeRow reveals the
 * actions by animating an offset, and MasterOrderRow with its capsule and badge draws one order.
 */
package ru.renberio.masters.features.orders

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.MStatus
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.OrderStatusPill
import ru.renberio.masters.core.model.TypeDot
import ru.renberio.masters.core.state.CommissionState
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MSegmented
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.Motion
import ru.renberio.masters.core.ui.design.SegItem
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.home.Plural
import ru.renberio.masters.ui.shell.LocalTabNav

/** Мои заказы: хостит список и шторку карточки; back закрывает карточку только на вкладке «Заказы». */
@Composable
fun OrdersScreen() {
    // Survives configuration changes; null means no card is open.
    var openId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Keeps the last opened id. When openId turns null the exit animation still needs content, so
    // the card keeps rendering this id until it has slid out.
    var lastId by remember { mutableStateOf<Int?>(null) }
    val tabNav = LocalTabNav.current
    BackHandler(enabled = tabNav.current == Tab.Orders && openId != null) { openId = null }
    Box(Modifier.fillMaxSize()) {
        // Opening sets both ids, so lastId always points at the order most recently opened.
        OrdersListScreen { openId = it; lastId = it }
        // The slide lambdas return the full width as the offset, so the card enters from and
        // leaves past the right edge. The order passed to the card may be null if the id is no
        // longer in MasterContext.orders.
        AnimatedVisibility(
            visible = openId != null,
            enter = slideInHorizontally(Motion.spring()) { it },
            exit = slideOutHorizontally(Motion.spring()) { it },
        ) {
            (openId ?: lastId)?.let { id ->
                OrderDetailScreen(id, MasterContext.orders.firstOrNull { it.id == id }, { openId = null })
            }
        }
    }
}

/**
 * ComplexDiagnostics is in neither list because it has its own segment. An order whose status is
 * in neither list and is not ComplexDiagnostics appears in no segment.
 */
private val activeStatuses = listOf(OrderStatus.New, OrderStatus.NotDistributed, OrderStatus.Accepted, OrderStatus.InProgress)
private val doneStatuses = listOf(OrderStatus.Ready, OrderStatus.ClientRefusal, OrderStatus.MasterRefusal, OrderStatus.DidNotAccept)

/** Группы по дням для сегмента; в «Закрытых» — по дню закрытия, новые сверху. */
private fun groups(all: List<Order>, segment: OrdersSegment): List<DayGroup> {
    val list = when (segment) {
        OrdersSegment.Active -> all.filter { it.status in activeStatuses }
        OrdersSegment.Diag -> all.filter { it.status == OrderStatus.ComplexDiagnostics }
        OrdersSegment.Done -> all.filter { it.status in doneStatuses }
    }
    val isDone = segment == OrdersSegment.Done
    val today = LocalDate.now()
    val map = LinkedHashMap<String, DayGroup>()
    for (o in list) {
        // Closed orders are dated by their close day and fall back to the visit day when that is
        // missing. The other segments use the visit day only, which may be null.
        val d = (if (isDone) OrderDates.closedDay(o) else null) ?: OrderDates.visitDay(o)
        val title = OrderDates.groupTitle(d)
        // Distance in days from today, so a visit two days ahead gives 2.0 and one three days back
        // gives -3.0. The «Ранее» group and an undated order get 1e12. Groups are keyed by title,
        // so the first order seen for a title fixes its group's value.
        val delta = if (title != "Ранее" && d != null) ChronoUnit.DAYS.between(today, d).toDouble() else 1e12
        map.getOrPut(title) { DayGroup(title, delta) }.orders.add(o)
    }
    // Stands in for a missing date. Done sorts descending, so undated orders go to the end of
    // their group. The other segments sort ascending, so undated orders come first.
    val far = LocalDate.of(1, 1, 1)
    for (g in map.values) {
        if (isDone) g.orders.sortWith(compareByDescending<Order> { OrderDates.closedDay(it) ?: far }.thenByDescending { it.order })
        else g.orders.sortWith(compareBy<Order> { OrderDates.visitDay(it) ?: far }.thenBy { OrderDates.time(it) })
    }
    // sortedBy is stable, so groups with equal keys keep the order in which their first order
    // appeared.
    return map.values.sortedBy { it.sortKey }
}

/**
 * Live variant: bound to MasterContext, with the refresh on entry turned on.
 */
@Composable
fun OrdersListScreen(onOpen: (Int) -> Unit) = OrdersListBody(MasterContext.orders, MasterContext.ordersLoaded, onOpen, true)

/**
 * Static variant for a given list: always loaded, taps do nothing and it never calls
 * refreshOrders.
 */
@Composable
fun OrdersListPreview(orders: List<Order>) = OrdersListBody(orders, true, {}, false)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrdersListBody(orders: List<Order>, loaded: Boolean, onOpen: (Int) -> Unit, refresh: Boolean, initialSegment: OrdersSegment = OrdersSegment.Active) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var segment by rememberSaveable { mutableStateOf(initialSegment) }
    // Non-null while the close sheet is shown; set by the «Закрыть» swipe action.
    val detail = remember { mutableStateOf<OrderDetailViewModel?>(null) }
    // Id of the order whose swipe action is in flight; that row is dimmed until the refresh after
    // the action returns.
    val busy = remember { mutableStateOf<Int?>(null) }
    // True only while a pull-to-refresh runs. The try/finally resets it even if refreshOrders
    // throws, so the indicator cannot stay on.
    val refreshing = remember { mutableStateOf(false) }
    // Counts urgent orders across the whole list, not only the selected segment.
    val urgentCount = orders.count { MStatus.isUrgent(it.status) }
    // Regrouped only when the order list or the segment changes, not on every recomposition.
    val grouped = remember(orders, segment) { groups(orders, segment) }

    // Runs once each time the list enters composition. It attaches the location service, and
    // reloads orders only when refresh is true, so the preview makes no network call.
    LaunchedEffect(Unit) { LocationService.attach(ctx); if (refresh) MasterContext.refreshOrders() }

    // Read on every recomposition and passed on to swipeActions, where it turns an urgent row's
    // accept action into a payment action.
    val commissionBlocked = CommissionState.block != null

    Column(Modifier.fillMaxSize().background(M.c.bgBase)) {
        OrdersHeader(urgentCount, segment) { segment = it }

        // Список/лоадер с pull-to-refresh
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { refreshing.value = true; try { MasterContext.refreshOrders() } finally { refreshing.value = false } } },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            OrdersListBodyContent(loaded, grouped, ctx, commissionBlocked, scope, onOpen, busy, detail)
        }
    }

    // Placed after the Column so the sheet draws above the list. Dismissing it clears detail,
    // which removes it.
    detail.value?.let { m ->
        CloseOrderSheet(m, { detail.value = null })
    }
}

/**
 * busy is set first so the row dims at once. pingLocation and the success toast run only if
 * acceptOrder did not throw. A failure shows only the error toast. The refresh and the busy reset
 * follow in both cases.
 */
internal suspend fun accept(busy: MutableState<Int?>, order: Order) {
    busy.value = order.id
    try {
        OrdersApi.acceptOrder(order.id)
        OrderDetailViewModel.pingLocation(order.id)
        MasterToast.show("Вы приняли заказ")
    } catch (e: Exception) {
        MasterToast.show("Не удалось принять заказ", false)
    }
    MasterContext.refreshOrders()
    busy.value = null
}

/**
 * Uses a new view model built from the row's snapshot of the order, separate from any open card.
 * Failure is reported through errorMessage, not an exception.
 */
internal suspend fun enRoute(busy: MutableState<Int?>, order: Order) {
    busy.value = order.id
    val vm = OrderDetailViewModel(order.id, order)
    vm.markEnRoute()
    val error = vm.errorMessage
    if (error != null) MasterToast.show(error, false) else MasterToast.show("Отмечено: в пути")
    MasterContext.refreshOrders()
    busy.value = null
}

/**
 * Same sequence as enRoute, but marks the master as on site.
 */
internal suspend fun onSite(busy: MutableState<Int?>, order: Order) {
    busy.value = order.id
    val vm = OrderDetailViewModel(order.id, order)
    vm.markOnPlace()
    val error = vm.errorMessage
    if (error != null) MasterToast.show(error, false) else MasterToast.show("Отмечено: на месте")
    MasterContext.refreshOrders()
    busy.value = null
}

// Действия свайпа зависят от статуса; при блокировке комиссии срочные ведут на оплату
internal fun swipeActions(
    commissionBlocked: Boolean,
    ctx: Context,
    scope: CoroutineScope,
    busy: MutableState<Int?>,
    detail: MutableState<OrderDetailViewModel?>,
    order: Order,
): List<SwipeAction> {
    // Calling the client is always offered and always comes first. SwipeRow shows the list
    // reversed, so this action sits at the screen edge.
    val list = mutableListOf(SwipeAction("Клиенту", "phone", hex(0x8E8E93), { OrderRoute.callClient(ctx, order) }))
    // Checked before the plain urgent branch: while commission is blocked, an urgent order gets a
    // button that opens the Home tab instead of Accept.
    if (MStatus.isUrgent(order.status) && commissionBlocked) {
        list.add(SwipeAction("Оплатить", "lock", hex(0x8E8E93), { PendingNavigation.requestNavigation(Tab.Home) }))
    } else if (MStatus.isUrgent(order.status)) {
        list.add(SwipeAction("Принять", "check", null, { scope.launch { accept(busy, order) } }))
    } else if (order.status == OrderStatus.Accepted) {
        // For an accepted order not yet en route, the list is [Клиенту, На месте, В пути], shown
        // left to right as В пути | На месте | Клиенту, 222dp wide.
        list.add(SwipeAction("На месте", "mapPin", null, { scope.launch { onSite(busy, order) } }))
        // «В пути» disappears once enRouteAt is set, leaving only «На месте».
        if (order.enRouteAt == null) {
            list.add(SwipeAction("В пути", "car", hex(0x5AC8FA), { scope.launch { enRoute(busy, order) } }))
        }
    } else if (order.status == OrderStatus.InProgress || order.status == OrderStatus.ComplexDiagnostics) {
        // Calls no API here. It opens the close sheet, and the callback writes the updated order
        // back into MasterContext.
        list.add(SwipeAction("Закрыть", "fileText", hex(0xFF9500), {
            detail.value = OrderDetailViewModel(order.id, order, { MasterContext.update(it) })
        }))
    }
    return list
}

/** Шапка: заголовок, счётчик ожидающих принятия и сегменты. */
@Composable
private fun OrdersHeader(urgentCount: Int, segment: OrdersSegment, onSelect: (OrdersSegment) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(M.c.tabbarBg)
            .statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.height(44.dp), verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Мои заказы", style = mFont(17f, FontWeight.SemiBold, M.c.textPrimary))
            // Plural.pick chooses one of the three verb forms by the count.
            Text(
                if (urgentCount > 0) "$urgentCount ${Plural.pick(urgentCount, "ждёт", "ждут", "ждут")} принятия" else "Все заказы приняты",
                style = mFont(13f, color = M.c.textSecondary),
            )
        }
        Column {
            // Only the Active item receives urgentCount.
            MSegmented(
                listOf(
                    SegItem(OrdersSegment.Active, "Активные", urgentCount),
                    SegItem(OrdersSegment.Diag, "Диагностика"),
                    SegItem(OrdersSegment.Done, "Закрытые"),
                ),
                segment,
                onSelect,
                Modifier.padding(horizontal = 12.dp),
            )
            Spacer(Modifier.height(10.dp))
            // A 0.5dp separator under the segments.
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(M.c.separator))
        }
    }
}

@Composable
internal fun DayHeader(title: String, count: Int, compact: Boolean = false, tone: DayTone = DayTone.Dark) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = if (compact) 14.dp else 22.dp, end = 32.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon("cal", 14.dp, M.c.textSecondary)
        // The caller chooses the tone. This only maps it to a colour.
        val color = when (tone) {
            DayTone.Dark -> M.c.textPrimary
            DayTone.Accent -> M.c.accent1
            DayTone.Grey -> M.c.textSecondary
        }
        // Locale.ROOT keeps the uppercasing independent of the device language.
        Text(title.uppercase(Locale.ROOT), style = mFont(13f, FontWeight.SemiBold, color))
        Spacer(Modifier.weight(1f))
        Text("$count", style = mFont(13f, color = M.c.textSecondary).mono())
    }
}

/** Тон заголовка дня по месту в списке: первый тёмный, второй акцентный, остальные серые. */
enum class DayTone { Dark, Accent, Grey }

/** Действие свайпа: подпись, иконка, фон (null — акцентный) и обработчик тапа. */
class SwipeAction(val title: String, val icon: String, val tint: Color?, val onClick: () -> Unit)

/** Свайп влево открывает действия; тап по действию возвращает строку на место и выполняет его. */
@Composable
fun SwipeRow(actions: List<SwipeAction>, key: Any, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    /**
     * Each action column is 74dp wide, so the fully open offset is the sum of the columns. For two
     * actions at density 3 that is 148dp, or 444px.
     */
    val widthPx = with(density) { (actions.size * 74).dp.toPx() }
    /**
     * Keyed by key, so a different order in this slot starts closed. 0 means closed and -widthPx
     * means fully open.
     */
    val offset = remember(key) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    fun settle(target: Float): Job = scope.launch { offset.animateTo(target, Motion.spring()) }
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // The action strip is composed only while the row is shifted left, so at rest nothing sits
        // behind the content.
        if (offset.value < 0f) {
            Row(Modifier.align(Alignment.CenterEnd).fillMaxHeight()) {
                actions.reversed().forEach { a ->
                    Column(
                        Modifier
                            .width(74.dp)
                            .fillMaxHeight()
                            .background(a.tint ?: M.c.accent1)
                            .clickable { settle(0f); a.onClick() },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    ) {
                        MIcon(a.icon, 20.dp, Color.White)
                        Text(a.title, style = mFont(14f, FontWeight.Medium, Color.White), maxLines = 1)
                    }
                }
            }
        }
        // Drawn after the strip so the content covers it, and shifted by the animated offset.
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .fillMaxWidth()
                .background(M.c.surface)
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta -> scope.launch { offset.snapTo((offset.value + delta).coerceIn(-widthPx, 0f)) } },
                    onDragStopped = { v -> settle(if (offset.value < -widthPx / 2 || v < -900f) -widthPx else 0f) },
                ),
        ) { content() }
    }
}

@Composable
fun MasterOrderRow(order: Order, percent: Double?, profileCurrency: String?, modifier: Modifier = Modifier) {
    // Ready and both refusal statuses show the close day, falling back to the visit day. Every
    // other status, including DidNotAccept, shows the visit day.
    val day = if (order.status == OrderStatus.Ready || order.status == OrderStatus.MasterRefusal || order.status == OrderStatus.ClientRefusal)
        OrderDates.shortLabel(OrderDates.closedDay(order) ?: OrderDates.visitDay(order))
    else OrderDates.shortLabel(OrderDates.visitDay(order))
    // The order's own address wins, then clientAddress, then a placeholder. The flat is appended
    // only when isShowFlat is set and flat is non-null, giving for example «ул. Ленина 5, кв. 12».
    val location = (order.address?.address ?: order.clientAddress ?: "Адрес в карточке заказа") +
        (if (order.isShowFlat && order.flat != null) ", кв. ${order.flat}" else "")
    // The order's city currency wins; the profile's currency is used only when the order has none.
    val currency = order.city?.currency ?: profileCurrency

    // Для прочих статусов без суммы показывается причина обращения или тип
    val money = if (order.status == OrderStatus.Ready)
        "Ваш доход ${MasterMoney.format(MasterMoney.income(order, percent), currency)} · чек ${MasterMoney.format(MasterMoney.clean(order), currency)}"
    else (
        if (order.status == OrderStatus.ComplexDiagnostics) listOfNotNull(
            order.diagPrepayment?.value?.let { "предоплата ${MasterMoney.format(it, currency)}" },
            order.diagPrice?.value?.let { "договорились ${MasterMoney.format(it, currency)}" },
            order.diagNote?.takeIf { it.isNotEmpty() },
        ).joinToString(" · ")
        else ""
    ).ifEmpty { order.reasonAppeal ?: order.type ?: "" }
    // A non-null deadline marks the order urgent: it gives the number capsule a red border and
    // adds the badge with the deadline time.
    val urgentTo = OrderDates.urgentDeadline(order)

    Row(
        modifier.fillMaxWidth().heightIn(min = 70.dp).padding(start = 10.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed width keeps time and day aligned across rows.
        Column(Modifier.width(46.dp), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(OrderDates.time(order), style = mFont(15f, FontWeight.SemiBold, M.c.textPrimary).mono())
            Text(day, style = mFont(11f, FontWeight.Medium, M.c.textSecondary))
        }
        Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OrderNumberCapsule(order.displayNumber, urgentTo != null)
                // The second argument becomes true once the master has marked the order en route.
                OrderStatusPill(order.status, order.enRouteAt != null)
                // Pushes the type dot to the right edge while keeping at least 4dp of gap.
                Spacer(Modifier.weight(1f).widthIn(min = 4.dp))
                // An order with no type passes an empty string.
                TypeDot(order.type.orEmpty())
            }
            if (urgentTo != null) UrgentBadge(OrderDates.hhmm(urgentTo))
            Text(location, style = mFont(14f, color = M.c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For diagnostics, missing amounts and an empty note are dropped before joining, so a
            // prepayment alone gives just «предоплата …». The line is hidden only when that text,
            // reasonAppeal and type are all missing or empty.
            if (money.isNotEmpty()) Text(money, style = mFont(13f, color = M.c.textSecondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun OrderNumberCapsule(number: String, urgent: Boolean = false) {
    // An urgent border uses the cancel colour at 45% opacity; otherwise the normal outline is
    // used.
    val border = if (urgent) M.c.statusCancel.copy(alpha = 0.45f) else M.c.outline
    Box(
        Modifier
            .height(24.dp)
            .border(1.dp, border, CircleShape)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("№$number", style = mFont(13f, color = M.c.textPrimary).mono(), maxLines = 1)
    }
}

@Composable
fun UrgentBadge(untilHHmm: String) {
    // The icon and the text share this one colour.
    val f = hex(0xC62828)
    Row(
        Modifier
            .height(22.dp)
            .clip(CircleShape)
            .background(hex(0xE53935, 0.12f))
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon("zap", 10.dp, f, 3.5f)
        Text("Срочно · до $untilHHmm", style = mFont(12f, FontWeight.ExtraBold, f))
    }
}
