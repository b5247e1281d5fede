/*
 * Hosts the profile tab, using a stack of path segments to choose between sub-screens and the main
 * profile content wrapped in pull-to-refresh. A segment is pushed by appending to the list, and
 * back drops the last one. Effects load the profile and the schedule on entry, mirror
 * MasterContext.profile into the model, react to ScheduleRequest.open, refresh on every ON_RESUME,
 * and raise the phone prompt once per process. Sheet flags are local states, except the top-up
 * flag, which lives on the view model. Sheets are emitted after the screen content.
 */
package ru.renberio.masters.features.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.features.schedule.ScheduleRequest
import ru.renberio.masters.features.schedule.ScheduleScreen
import ru.renberio.masters.ui.shell.LocalTabNav

/**
 * Вкладка «Профиль»: профиль с pull-to-refresh и листами (пополнение, телефон, сетка,
 * тестовый звонок, выход); под-экраны — по сегментам [pathState].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen() {
    val model: ProfileViewModel = viewModel()
    val context = LocalContext.current
    val colors = M.c
    val scope = rememberCoroutineScope()
    // An empty list means the main profile, and the last segment picks the screen. For example,
    // ["keys","mykeys"] shows MyKeysScreen, and back returns to KeysScreen.
    val pathState = remember { mutableStateOf(listOf<String>()) }
    val showTestCallState = remember { mutableStateOf(false) }
    val showGridState = remember { mutableStateOf(false) }
    val phonePromptState = remember { mutableStateOf(false) }
    val showPhoneState = remember { mutableStateOf(false) }
    val confirmLogoutState = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // dropLast(1) on an empty list returns an empty list, so an extra back on the main content
    // changes nothing.
    val back = { pathState.value = pathState.value.dropLast(1) }

    // With a Unit key this runs once per entry into composition. Profile and schedule are loaded
    // one after the other in the same coroutine.
    LaunchedEffect(Unit) {
        loadProfile(model)
        loadSchedule(model)
    }
    // A profile re-read elsewhere (polling, avatar change) reaches the screen.
    LaunchedEffect(Unit) { snapshotFlow { MasterContext.profile }.collect(ApplyFreshProfileCollector(model)) }
    // The Home banner raises ScheduleRequest.open.
    LaunchedEffect(Unit) { snapshotFlow { ScheduleRequest.open }.collect(OpenScheduleCollector(pathState)) }
    val owner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner re-registers the observer. The
    // returned ObserverDisposable is what runs when the effect leaves.
    DisposableEffect(owner) {
        // Every resume starts a refresh in the screen's scope, not only the first one.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refreshOnResume(model) }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    // Once per process: a loaded profile without a phone asks for one.
    val profile = model.profile
    // The effect is keyed on the profile id and phone, so the check runs again when another
    // profile loads or the phone changes. The global PhonePrompt.shown flag stops any repeat.
    LaunchedEffect(profile?.id, profile?.phone) {
        if (profile != null && profile.phone.isNullOrEmpty() && !PhonePrompt.shown) {
            // The process-wide flag is set before the sheet is raised, so a later re-run of this
            // effect finds it already true.
            PhonePrompt.shown = true
            phonePromptState.value = true
        }
    }
    // System back is taken only while the Profile tab is current and a sub-screen is open. In
    // every other case it is left to other handlers.
    BackHandler(enabled = LocalTabNav.current.current == Tab.Profile && pathState.value.isNotEmpty()) { back() }

    // Any segment not listed falls through to the main profile content.
    when (pathState.value.lastOrNull()) {
        "schedule" -> ScheduleScreen(onBack = back)
        "keys" -> KeysScreen(onBack = back, onOpenMine = { pathState.value = pathState.value + "mykeys" })
        "mykeys" -> MyKeysScreen(onBack = back)
        "docs" -> DocumentsScreen(onBack = back)
        "learn" -> LearnScreen(onBack = back)
        else -> {
            // The content receives every sheet flag, so its rows and buttons can open the sheets
            // handled further down.
            val content = ProfileScreenBoxContent(
                model, context, colors, scope, pathState, showTestCallState, showGridState,
                phonePromptState, showPhoneState, confirmLogoutState,
            )
            Box(Modifier.fillMaxSize().background(colors.bgBase)) {
                // refreshProfile receives the same state that feeds isRefreshing, which drives the
                // indicator.
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshProfile(model, refreshing) } },
                    modifier = Modifier.fillMaxSize(),
                ) { content(this) }
            }
        }
    }

    // Closing the sheet clears the model flag that the Balance section's button sets.
    if (model.showTopUp) {
        MSheet(onDismiss = { model.showTopUp = false }) { close -> TopUpSheet(model, close) }
    }
    // One sheet serves both entry points. The sheet is in setup mode only when the prompt opened
    // it and the settings row did not, so the row wins if both flags are set.
    if (showPhoneState.value || phonePromptState.value) {
        val setup = !showPhoneState.value
        // Dismiss clears both flags, so the sheet closes whichever one raised it.
        val dismiss = { showPhoneState.value = false; phonePromptState.value = false }
        MSheet(onDismiss = dismiss, large = false) { close ->
            MyPhoneSheet(
                current = profile?.phone,
                setup = setup,
                onSaved = { scope.launch { model.refresh() } },
                dismiss = close,
            )
        }
    }
    if (showGridState.value) {
        // The sheet gets the profile read in this composition and updates as the model's profile
        // changes.
        MSheet(onDismiss = { showGridState.value = false }) { close -> PercentGridSheet(profile, close) }
    }
    if (showTestCallState.value) {
        MSheet(onDismiss = { showTestCallState.value = false }, large = false) { close -> TestCallSheet(model, close) }
    }
    if (confirmLogoutState.value) {
        // Logout happens only from this confirmation. Dismissing it only clears the flag.
        ConfirmActionSheet(
            title = "Выйти из аккаунта?",
            action = "Выйти",
            onAction = { Session.logout() },
            onDismiss = { confirmLogoutState.value = false },
        )
    }
}

/** Пушит экран графика (сигнал с Главной) и гасит флаг, чтобы он не сработал повторно. */
internal fun MutableState<List<String>>.openSchedule() {
    // The request flag is cleared first, so the same signal cannot push the schedule again.
    ScheduleRequest.open = false
    // The segment is not added a second time when the schedule is already on top.
    if (value.lastOrNull() != "schedule") value = value + "schedule"
}
