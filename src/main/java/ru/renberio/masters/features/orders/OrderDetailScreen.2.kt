/*
 * Shows the detail screen for one order: a fixed top bar with a back action, the order number and
 * its type and time, above a pull-to-refresh area. A view model built for this orderId holds the
 * state. It is asked for the details and then the timeline when the screen opens, while
 * pull-to-refresh reloads only the details. A system content picker passes a chosen photo to the
 * model's upload. Order actions go through act, which runs the action, refreshes the shared orders
 * and then decides on the success toast from the model's error.
 */
package ru.renberio.masters.features.orders

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderTypeGroup
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(orderId: String, onBack: () -> Unit, onNavigateToCamera: ((String) -> Unit)? = null) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The initializer runs only when no OrderDetailViewModel exists yet for the current owner, so
    // the orderId and service given here are fixed at creation and later recompositions reuse that
    // model.
    val model = viewModel<OrderDetailViewModel>(
        factory = viewModelFactory {
            initializer { OrderDetailViewModel(orderId, OrderDetailService("rpc")) }
        },
    )
    val s = model.state

    // Initial detail load when the screen opens.
    LaunchedEffect(orderId) {
        // Keyed on orderId, so the effect runs again if a different id is passed, calling load
        // before loadTimeline each time.
        model.load()
        model.loadTimeline()
    }

    var showBoxSheet by remember { mutableStateOf(false) }
    var showAmountSheet by remember { mutableStateOf(false) }
    var showCancelDetail by remember { mutableStateOf(false) }
    var showFoundAmountSheet by remember { mutableStateOf(false) }
    var uploadingPhoto by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    // A cancelled pick delivers no uri and is ignored.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The coroutine lives in the composition's scope, so leaving the screen cancels an upload
        // still in progress; the flag stays true for as long as uploadPhoto takes to return.
        scope.launch {
            uploadingPhoto = true
            model.uploadPhoto(context, uri)
            uploadingPhoto = false
        }
    }

    // Runs an order action, then refreshes the orders list; the success toast
    // appears only when the action left no error on the model.
    fun act(toast: String, work: suspend () -> Unit) {
        // The steps run in a fixed order: work, then the orders refresh, then the error check. A
        // failed action therefore still triggers the refresh but shows no toast.
        scope.launch {
            work()
            MasterContext.refreshOrders()
            // The check reads the model's error after the refresh, so any error still set at that
            // point suppresses both the haptic feedback and the toast.
            if (model.errorMessage == null) {
                notifySuccess(view)
                MasterToast.show(toast)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(M.c.bgBase)) {
        // Nav bar
        NavBar(s.order, onBack = onBack)

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // Only load is repeated here; the timeline fetched on open is not refreshed by
                    // this gesture.
                    refreshing = true
                    model.load()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The weight on the surrounding box gives this scrolling column all the height left
            // under the nav bar.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            }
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
                .pressable(scale = 0.96f, onClick = onBack),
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
