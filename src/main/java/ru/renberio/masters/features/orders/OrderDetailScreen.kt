/*
 * Shows one order's details, using either a caller-supplied OrderDetailViewModel or one it builds
 * itself, and asks the model to load once per orderId. A NavBar sits above a pull-to-refresh area
 * that shows one of three states: the loaded content, the error text, or a spinner. Taps in
 * DetailContent either run a model call through act, launch requestDobor, or set a local flag that
 * opens one of four sheets drawn after the main column. A picked photo is read into bytes and
 * passed to model.uploadPhoto, with isSendingPhoto set while that runs.
 */
package ru.renberio.masters.features.orders

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import java.io.InputStream
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.ui.shell.tabBarInset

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
    var isSendingPhoto by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Загрузка заказа при первом показе (и при смене orderId).
    LaunchedEffect(orderId) { model.loadIfNeeded() }

    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        // Загружаем выбранное фото.
        scope.launch {
            // The flag is raised before the file is read, so the indicator also covers the time
            // spent reading bytes.
            isSendingPhoto = true
            // If the picker is cancelled, uri is null, and if the stream cannot be opened,
            // openInputStream returns null; in both cases bytes is null and uploadPhoto is still
            // called with null. The use call closes the stream after readBytes.
            val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use(InputStream::readBytes) }
            model.uploadPhoto(bytes)
            isSendingPhoto = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(M.c.bgBase)) {
        // NavBar вне PullToRefresh.
        NavBar(order = model.order, onBack = onBack)

        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch {
                    // The refresh indicator stays visible exactly while the suspending
                    // model.refresh() runs in this scope.
                    isRefreshing = true
                    model.refresh()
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
                        model = model,
                        isSendingPhoto = isSendingPhoto,
                        onPickPhoto = {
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
                                    scope.launch { requestDobor(model) }
                                }
                            }
                        },
                        onShowDiagAgreement = { showDiagAgreement = true },
                    )
                    // Отступ под панель вкладок и системную навигацию.
                    Spacer(
                        modifier = Modifier
                            .height(tabBarInset)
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
