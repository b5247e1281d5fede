/*
 * Shows one order's details, using either a caller-supplied OrderDetailViewModel or one it builds
 * itself, and asks the model to load once per orderId. A NavBar sits above a pull-to-refresh area
 * that shows one of three states: the loaded content, the error text, or a spinner. Taps in
 * DetailContent either run a model call through act, launch dobor, or set a local flag that
 * opens one of four sheets drawn after the main column. A picked photo goes to sendPickedPhoto,
 * with isSendingPhoto set while that runs.
 */
package ru.renberio.masters.features.orders

import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.model.OrderStatusPill
import ru.renberio.masters.core.model.OrderTypeGroup
import ru.renberio.masters.core.state.CommissionState
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.M.c
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.locked.CommissionAcceptBlock
import ru.renberio.masters.ui.shell.TabBarInset

/**
 * The opt-in is needed because PullToRefreshBox is experimental Material3 API; orderSnapshot is
 * used only when the screen builds its own model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(
    orderId: Int,
    orderSnapshot: Order?,
    onBack: () -> Unit,
    /** Готовая модель; если null — создаётся по orderId. */
    modelOverride: OrderDetailViewModel? = null,
) {
    // The remembered model is keyed on orderId alone, so a new orderId builds a fresh model but a
    // changed orderSnapshot does not; both callback arguments forward the given context to
    // MasterContext.update.
    val model = modelOverride ?: remember(orderId) {
        OrderDetailViewModel(
            orderId,
            orderSnapshot,
            { ctx -> MasterContext.update(ctx) },
            { ctx -> MasterContext.update(ctx) },
        )
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    // These flags use plain remember rather than rememberSaveable, so they reset when the activity
    // is recreated.
    var showCloseSheet by remember { mutableStateOf(false) }
    var showDiagSheet by remember { mutableStateOf(false) }
    var showDiagAgreement by remember { mutableStateOf(false) }
    var showRefuseSheet by remember { mutableStateOf(false) }
    val isSendingPhoto = remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Загрузка заказа при первом показе (и при смене orderId).
    LaunchedEffect(orderId) { model.loadIfNeeded() }

    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        // Загружаем выбранное фото в диспетчерскую; отменённый выбор (null) ничего не шлёт.
        // sendPickedPhoto raises the flag before the file is read, so the indicator also covers
        // the time spent reading bytes.
        if (uri != null) scope.launch { sendPickedPhoto(context, uri, model, isSendingPhoto) }
    }

    Column(modifier = Modifier.fillMaxSize().background(M.c.bgBase)) {
        // NavBar вне PullToRefresh.
        NavBar(order = model.order, onBack = onBack)

        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch {
                    // The refresh indicator stays visible exactly while the suspending
                    // model.reload() runs in this scope.
                    isRefreshing = true
                    model.reload()
                    isRefreshing = false
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Три состояния: заказ загружен, ошибка, загрузка.
            val order = model.order
            // The order is checked before the error, so an error message never hides an order that
            // is already loaded; the error text appears only when order is null.
            if (order != null) {
                // Loaded — DetailContent + tabBarInset spacer
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    DetailContent(
                        order = order,
                        vm = model,
                        photoBusy = isSendingPhoto.value,
                        onPhoto = {
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        onAction = { action ->
                            when (action) {
                                // Each simple step passes act the scope, the model, the view and a
                                // short confirmation text, along with the model call to run.
                                DetailAction.Accept -> act(scope, model, view, "Вы приняли заказ") {
                                    acceptOrder(model)
                                }
                                DetailAction.EnRoute -> act(scope, model, view, "Отмечено: в пути") {
                                    markEnRoute(model)
                                }
                                DetailAction.OnPlace -> act(scope, model, view, "Отмечено: на месте") {
                                    markOnPlace(model)
                                }
                                // Close, Diag and Refuse only open their sheets; each sheet
                                // receives the model and clears its own flag through onDismiss.
                                DetailAction.Close -> showCloseSheet = true
                                DetailAction.Diag -> showDiagSheet = true
                                DetailAction.Refuse -> showRefuseSheet = true
                                DetailAction.Dobor -> {
                                    // Dobor is launched directly, without act, so no confirmation
                                    // text is passed for it.
                                    scope.launch { dobor(model) }
                                }
                            }
                        },
                        onChangeAgreement = { showDiagAgreement = true },
                    )
                    // Отступ под панель вкладок и системную навигацию.
                    Spacer(
                        modifier = Modifier
                            .height(TabBarInset)
                            .windowInsetsPadding(WindowInsets.navigationBars),
                    )
                }
            } else if (model.errorMessage != null) {
                // The fallback to an empty string is needed because errorMessage is read again
                // from the model, and the compiler cannot smart-cast a property on another object.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = model.errorMessage ?: "",
                        style = mFont(17f, color = M.c.textSecondary),
                    )
                }
            } else {
                // Loading — бренд-спиннер.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The spinner is shown when there is neither an order nor an error, which
                    // covers the first load.
                    IosSpinner()
                }
            }
        }
    }

    // Листы действий
    if (showCloseSheet) {
        // The sheets are composed outside the Column and are checked independently, so more than
        // one can be shown if several flags are set.
        CloseOrderSheet(model, onDismiss = { showCloseSheet = false })
    }
    if (showDiagSheet) {
        DiagnosticsSheet(model, onDismiss = { showDiagSheet = false })
    }
    if (showDiagAgreement) {
        DiagAgreementSheet(model, onDismiss = { showDiagAgreement = false })
    }
    if (showRefuseSheet) {
        // RefuseSheet also receives onBack, so it can leave this screen as well as close itself.
        RefuseSheet(model, { showRefuseSheet = false }, onBack)
    }
}

/*
 * Renders the body of the order detail screen as one vertical column, drawn entirely from the
 * given order on each composition. The order of sections is: a header, a row of quick actions, the
 * view model's error and dobor messages, then label/value sections for client, order, complex
 * diagnostics and closing. A horizontal photo strip and the action buttons built by Actions come
 * last. Taps either go out to OrderRoute and PendingNavigation or come back to the caller through
 * onPhoto, onAction and onChangeAgreement. Every label/value row goes through the private Cell, so
 * all rows share one split between label and value.
 */

/**
 * Only onChangeAgreement has a default, so a caller that never shows the complex-diagnostics block
 * can leave it out. The view model is read here for its messages and passed on unchanged to
 * Actions.
 */
@Composable
fun DetailContent(
    order: Order,
    vm: OrderDetailViewModel,
    photoBusy: Boolean,
    onPhoto: () -> Unit,
    onAction: (DetailAction) -> Unit,
    // Открыть замену договорённости по сложной диагностике.
    onChangeAgreement: () -> Unit = {},
) {
    // A CompositionLocal can only be read during composition, so the context is captured here for
    // the click lambdas below that place calls and open routes.
    val context = LocalContext.current
    // The group sets the colour and icon of the header circle. order.type can be null, as the type
    // text below shows, and it is still passed straight to OrderTypeGroup.of.
    val group = OrderTypeGroup.of(order.type)

    Column(Modifier.fillMaxWidth()) {
        // Хедер: круглая иконка + номер + статус + время.
        Column(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(90.dp).clip(CircleShape).background(group.color),
                contentAlignment = Alignment.Center,
            ) { MIcon(group.icon, 44.dp, Color.White, 1.8f) }
            Text(
                "Заказ №${order.displayNumber}",
                modifier = Modifier.padding(top = 6.dp),
                style = mFont(22f, FontWeight.Bold, c.textPrimary).mono(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The second argument is true once enRouteAt has been set, which lets the pill
                // show the en-route state apart from the status alone.
                OrderStatusPill(order.status, order.enRouteAt != null)
                Text(order.type ?: "", style = mFont(15f, color = c.textSecondary))
            }
            // The badge appears only when urgentDeadline returns a value, and that value is shown
            // in the form OrderDates.hhmm gives it.
            OrderDates.urgentDeadline(order)?.let { UrgentBadge(OrderDates.hhmm(it)) }
        }

        // Быстрые действия — в одну строку.
        Row(
            Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each QuickAction takes weight 1f, so the four buttons split the row width evenly.
            QuickAction("phone", "Клиенту") { OrderRoute.callClient(context, order) }
            QuickAction("navigation2", "Маршрут") { OrderRoute.open(context, order) }
            // «Диспетчер» — переход на вкладку чата.
            QuickAction("chats", "Диспетчер") { PendingNavigation.requestNavigation(Tab.Chat) }
            // While photoBusy is true, the button shows an hourglass and is disabled, so onPhoto
            // cannot be called again until the flag clears.
            QuickAction(if (photoBusy) "hourglass" else "camera", "Фото", !photoBusy, onPhoto)
        }

        // Ошибка и сообщение о доборе.
        vm.errorMessage?.let {
            // The error and the dobor message are independent, and both can appear at once, error
            // first.
            Text(it, modifier = Modifier.padding(start = 28.dp, top = 10.dp, end = 28.dp), style = mFont(13f, color = c.statusCancel))
        }
        vm.doborMessage?.let {
            Text(it, modifier = Modifier.padding(start = 28.dp, top = 10.dp, end = 28.dp), style = mFont(13f, color = c.statusDone))
        }

        // Клиент.
        SectionLabel("Клиент")
        Column(Modifier.insetGroup()) {
            // The phone is copied into a local val so that, after the isNullOrEmpty check, it
            // smart-casts to String for Text. A property read through order would not smart-cast.
            val phone = order.clientPhone
            // Номер телефона показываем только при isShowFlat.
            if (order.isShowFlat) {
                // A phone number is clickable only when isShowFlat is set and the number is
                // non-empty. Every other case shows the same grey dash.
                if (!phone.isNullOrEmpty())
                    Cell("Телефон", Modifier.clickable { OrderRoute.callClient(context, order) }) {
                        Text(phone, modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.accent1).mono())
                    }
                else
                    Cell("Телефон") { Text("—", modifier = it, style = mFont(16f, color = c.textSecondary)) }
            } else {
                Cell("Телефон") { Text("—", modifier = it, style = mFont(16f, color = c.textSecondary)) }
            }

            RowSeparator(16.dp)

            // Адрес: город и адрес заказа, иначе адрес клиента.
            Cell("Адрес", Modifier.clickable { OrderRoute.open(context, order) }) {
                // The order's own address wins whenever it is non-null, and the client address is
                // the fallback. listOfNotNull drops a missing city, so there is no stray comma.
                // For example, city "Москва" with only clientAddress "ул. Ленина 1" gives "Москва,
                // ул. Ленина 1". If all three are null, the line is an empty string.
                val addressText = order.address?.address ?: order.clientAddress
                val line = listOfNotNull(order.city?.name, addressText).joinToString(", ")
                Text(line, modifier = it, textAlign = TextAlign.End, style = mFont(16f, FontWeight.SemiBold, c.textPrimary))
            }
            // The flat number uses the same isShowFlat gate as the phone, so both are hidden
            // together.
            if (order.isShowFlat && order.flat != null) {
                RowSeparator(16.dp)
                Cell("Квартира") { Text("${order.flat}", modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textSecondary)) }
            }
        }

        // Заказ.
        SectionLabel("Заказ")
        // Ready reports come before diagnostic reports, and a null list counts as empty. For
        // example, two ready reports and one diagnostic report give "3 шт." here and three items
        // in the strip below.
        val photos = (order.readyReports ?: emptyList()) + (order.diagnosticReports ?: emptyList())
        Column(Modifier.insetGroup()) {
            Cell("Когда") { Text(whenText(order), modifier = it, textAlign = TextAlign.End, style = mFont(16f, FontWeight.SemiBold, c.textPrimary)) }
            if (!order.reasonAppeal.isNullOrEmpty()) {
                RowSeparator(16.dp)
                Cell("Проблема") { Text(order.reasonAppeal ?: "", modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textPrimary)) }
            }
            if (!order.notes.isNullOrEmpty()) {
                RowSeparator(16.dp)
                Cell("Комментарий") { Text(order.notes ?: "", modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textSecondary)) }
            }
            RowSeparator(16.dp)
            Cell("Фото") { Text(if (photos.isNotEmpty()) "${photos.size} шт." else "нет", modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textSecondary)) }
        }
        // «Сложная диагностика» — предоплата / договорённая цена /
        // примечание / кнопка замены договорённости. Блок виден при
        // статусе «Сложная» или уже заданных предоплате, цене или примечании.
        // Кнопка замены — только при status=ComplexDiagnostics.
        if (order.status == OrderStatus.ComplexDiagnostics ||
            order.diagPrepayment?.value != null || order.diagPrice?.value != null ||
            !order.diagNote.isNullOrEmpty()
        ) {
            // Unlike the closing section, there is no fallback to MasterContext.currency here, so
            // cur may be null.
            val cur = order.city?.currency
            SectionLabel("Сложная диагностика")
            Column(Modifier.insetGroup()) {
                val prepay = order.diagPrepayment?.value
                Cell("Предоплата") {
                    // Без предоплаты показываем «не брали», а не 0.
                    val text = if (prepay != null) MasterMoney.format(prepay, cur) ?: "не брали" else "не брали"
                    Text(text, modifier = it, textAlign = TextAlign.End,
                        style = mFont(16f, color = if (prepay != null) c.textPrimary else c.textSecondary))
                }
                RowSeparator(16.dp)
                val dPrice = order.diagPrice?.value
                Cell("Договорились") {
                    // The agreed price follows the same rule as the prepayment, but with a dash as
                    // the placeholder. The grey colour marks a missing value.
                    val text = if (dPrice != null) MasterMoney.format(dPrice, cur) ?: "—" else "—"
                    Text(text, modifier = it, textAlign = TextAlign.End,
                        style = mFont(16f, color = if (dPrice != null) c.textPrimary else c.textSecondary))
                }
                val dNote = order.diagNote
                if (!dNote.isNullOrEmpty()) {
                    RowSeparator(16.dp)
                    Cell("Примечание") { Text(dNote, modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textSecondary)) }
                }
                // The block can be visible because of stored values alone, but the change button
                // appears only while the status is ComplexDiagnostics.
                if (order.status == OrderStatus.ComplexDiagnostics) {
                    RowSeparator(16.dp)
                    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onChangeAgreement),
                        contentAlignment = Alignment.Center) {
                        Text("Изменить договорённость", style = mFont(16f, color = c.accent1))
                    }
                }
            }
        }
        // The strip sits below the diagnostics block, not inside the order section. PhotoItem
        // receives the whole merged list together with the index of its item.
        if (photos.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(top = 8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(photos.size) { index -> OrderPhotoItem(photos)(this, index) }
            }
        }

        // Закрытие — если статус готов.
        if (order.status == OrderStatus.Ready) {
            // Closing amounts fall back to the master's own currency when the order's city has
            // none.
            val cur = order.city?.currency ?: MasterContext.currency
            SectionLabel("Закрытие")
            Column(Modifier.insetGroup()) {
                // total and expense are strings. A null or unparsable value is shown as 0.0
                // instead of failing.
                Cell("Общий чек") { Text(MasterMoney.format(order.total?.toDoubleOrNull() ?: 0.0, cur), modifier = it, textAlign = TextAlign.End, style = mFont(16f, FontWeight.SemiBold, c.textPrimary).mono()) }
                RowSeparator(16.dp)
                Cell("Расходы") { Text(MasterMoney.format(order.expense?.toDoubleOrNull() ?: 0.0, cur), modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textSecondary).mono()) }
                RowSeparator(16.dp)
                // The income shown is whatever MasterMoney.income returns for this order at the
                // master's current percent. It is not a field stored on the order.
                Cell("Ваш доход") {
                    Text(MasterMoney.format(MasterMoney.income(order, MasterContext.percent), cur), modifier = it, textAlign = TextAlign.End, style = mFont(16f, FontWeight.SemiBold, c.statusDone).mono())
                }
                order.endDate?.let { end ->
                    RowSeparator(16.dp)
                    // endDate is shown exactly as received, with no formatting.
                    Cell("Закрыт") { Text(end, modifier = it, textAlign = TextAlign.End, style = mFont(16f, color = c.textSecondary)) }
                }
            }
        }

        // Кнопки действий.
        Column(
            Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 50.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { Actions(order, vm, onAction) }
    }
}

/**
 * The label takes weight 1f and the value takes weight 1.3f, so the value gets about 57% of the
 * width and the label about 43%. The weighted Modifier is handed to content, and a value that does
 * not apply it loses its share. The caller's modifier comes first, so a clickable one covers the
 * whole row including its padding.
 */
@Composable
private fun Cell(label: String, modifier: Modifier? = null, content: @Composable RowScope.(Modifier) -> Unit) {
    Row(
        (modifier ?: Modifier).heightIn(min = 44.dp).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = mFont(16f, color = c.textSecondary), modifier = Modifier.weight(1f))
        content(Modifier.weight(1.3f))
    }
}

/**
 * The function is declared on RowScope so it can use weight(1f) and share the row evenly. The
 * disabled container colour equals the enabled one, so only the icon and label colours show that a
 * button is disabled.
 */
@Composable
private fun RowScope.QuickAction(icon: String, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Недоступная кнопка гаснет через disabled-цвета Material3.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.weight(1f).heightIn(min = 44.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = c.bgFillTertiary,
            disabledContainerColor = c.bgFillTertiary,
        ),
        contentPadding = PaddingValues(vertical = 7.dp, horizontal = 2.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The icon and label colours are set explicitly from enabled, because the shared
            // container colour gives no disabled cue of its own.
            MIcon(icon, 18.dp, if (enabled) c.buttonControl else c.textSecondary)
            Text(label, style = mFont(11f, FontWeight.Medium, if (enabled) c.buttonControl else c.textSecondary))
        }
    }
}

/*
 * Builds the order detail screen's action buttons from the order's status and the view model's
 * busy flag, and formats the visit-time line. Every button only reports a DetailAction through the
 * callback, so the caller decides what each one does.
 */

/** Кнопки для статуса заказа. Пока действует блок коммит-взноса, вместо «Принять заказ» показывается он. */
@Composable
private fun Actions(order: Order, vm: OrderDetailViewModel, on: (DetailAction) -> Unit) {
    // Read once; every button below is disabled while the view model is busy, so a second tap
    // cannot start another action.
    val busy = vm.isBusy
    when (order.status) {
        OrderStatus.New, OrderStatus.NotDistributed -> {
            val block = CommissionState.block
            if (block != null) CommissionAcceptBlock(block)
            else BigButton("Принять заказ", enabled = !busy) { on(DetailAction.Accept) }
            BigButton("Отказаться", kind = BigKind.Red, enabled = !busy) { on(DetailAction.Refuse) }
        }
        // Until the en-route time is set, both steps are offered with en-route as the main button;
        // afterwards only the on-place step remains, promoted to the main style.
        OrderStatus.Accepted -> if (order.enRouteAt == null) {
            BigButton(if (vm.isBusy) "Определяем местоположение…" else "Выехал — в пути", enabled = !busy) { on(DetailAction.EnRoute) }
            BigButton("Я на месте — начать работу", kind = BigKind.Ghost, enabled = !busy) { on(DetailAction.OnPlace) }
        } else {
            BigButton(if (vm.isBusy) "Определяем местоположение…" else "Я на месте — начать работу", enabled = !busy) { on(DetailAction.OnPlace) }
        }
        OrderStatus.InProgress -> {
            BigButton("Закрыть заказ", enabled = !busy) { on(DetailAction.Close) }
            // Shown only when the view model allows marking arrival, here and in the diagnostics
            // state.
            if (vm.canMarkOnPlace) BigButton("Я на месте", kind = BigKind.Ghost, enabled = !busy) { on(DetailAction.OnPlace) }
            BigButton("Сложная диагностика", kind = BigKind.Ghost, enabled = !busy) { on(DetailAction.Diag) }
        }
        OrderStatus.ComplexDiagnostics -> {
            BigButton("Закрыть заказ", enabled = !busy) { on(DetailAction.Close) }
            if (vm.canMarkOnPlace) BigButton("Я на месте", kind = BigKind.Ghost, enabled = !busy) { on(DetailAction.OnPlace) }
        }
        OrderStatus.Ready -> {
            BigButton(if (vm.isBusy) "Создаём…" else "Добор", kind = BigKind.Ghost, enabled = !busy) { on(DetailAction.Dobor) }
        }
        // Финальные состояния — без действий.
        OrderStatus.MasterRefusal, OrderStatus.ClientRefusal,
        OrderStatus.DidNotAccept -> Unit
    }
}

private fun whenText(order: Order): String {
    val day = OrderDates.visitDay(order)
    // Today and tomorrow get relative words; any other day falls back to executingDate, then date,
    // then a dash, so a null executingDate with a set date shows that date.
    val d = when {
        OrderDates.isToday(day) -> "Сегодня"
        OrderDates.isTomorrow(day) -> "Завтра"
        else -> order.executingDate ?: order.date ?: "—"
    }
    return "$d, ${OrderDates.time(order)}"
}

/*
 * Order actions go through act, which runs the action, refreshes the shared orders and then
 * decides on the success toast from the model's error. The fixed top bar shows a back action, the
 * order number and its type and time.
 */

// Runs an order action, then refreshes the orders list; the success toast
// appears only when the action left no error on the model.
internal fun act(scope: CoroutineScope, model: OrderDetailViewModel, view: View, toast: String, work: suspend () -> Unit) {
    // The steps run in a fixed order: work, then the orders refresh, then the error check. A
    // failed action therefore still triggers the refresh but shows no toast.
    scope.launch {
        work()
        MasterContext.refreshOrders()
        // The check reads the model's error after the refresh, so any error still set at that
        // point suppresses both the haptic feedback and the toast.
        if (model.errorMessage == null) {
            view.notifySuccess()
            MasterToast.show(toast)
        }
    }
}

@Composable
private fun NavBar(order: Order?, onBack: () -> Unit) {
    // The bar is 44dp tall and starts below the status bar inset, so the title never sits under
    // system icons.
    Box(
        Modifier
            .fillMaxWidth()
            .background(M.c.bgBase)
            .statusBarsPadding()
            .height(44.dp),
    ) {
        // Aligned to the start, so the back control stays left while the title column is centred
        // across the full width.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp)
                .pressable(scaleDown = 0.96f, onClick = onBack),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MIcon("chevLeft", 24.dp, M.c.accent1, 2.6f)
            Text("Назад", style = mFont(17f, color = M.c.accent1))
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows "Заказ" until the order has loaded; afterwards the number is prefixed, so a
            // displayNumber of 1024 becomes "№1024".
            Text(
                order?.let { "№" + it.displayNumber } ?: "Заказ",
                style = mFont(17f, FontWeight.SemiBold, M.c.textPrimary).mono(),
            )
            // The subtitle with the type group label and time appears only once an order is
            // present, since both are derived from it.
            if (order != null) {
                Text(
                    OrderTypeGroup.of(order.type).label + " · " + OrderDates.time(order),
                    style = mFont(13f, color = M.c.textSecondary),
                )
            }
        }
    }
}
