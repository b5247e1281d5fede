/*
 * Shows the shift switch row and keeps the server's shift state in one remembered MasterShiftState
 * that several triggers refresh: each ON_RESUME of the lifecycle owner launches ShiftObserveBlock,
 * ShiftEvents.changed is collected with ShiftLoadCollector, and every later change of
 * ShiftApi.changed calls load. Turning the switch on launches ShiftOpenRunner and turning it off
 * launches ShiftCloseBlock, both built from the same states that open and close take. open may
 * stop to ask for location permission and waits on a CompletableDeferred that the launcher
 * callback completes. Both open and close hold busy while they run, so the switch ignores taps
 * until the request ends.
 */
package ru.renberio.masters.features.home

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.orders.ShiftApi
import ru.renberio.masters.features.profile.MSwitch

/**
 * Переключатель «Я работаю / Работу окончил»: открывает и закрывает смену (POST /dispatch/shift).
 * Состояние перечитывается при каждом возврате на экран, по [ShiftEvents.changed] и по [ShiftApi.changed].
 */
@Composable
fun DutyToggleRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(MasterShiftState()) }
    val busy = remember { mutableStateOf(false) }
    // Holds the deferred that open is waiting on while the permission dialog is shown; it is null
    // when no request is pending.
    val permissionWaiter = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // The result counts as granted if either requested permission, fine or coarse, was given.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionWaiter.value?.complete(result.values.any { it })
        // Cleared after completing, so a later dialog result cannot complete a deferred that has
        // already been answered.
        permissionWaiter.value = null
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // ON_RESUME also arrives at once when the screen is already resumed: that is the first load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch(block = ShiftObserveBlock(ctx, state))
        }
        owner.lifecycle.addObserver(observer)
        // The owner and observer are handed to ShiftObserverDisposable as the effect's disposal
        // result; the effect runs again if the lifecycle owner changes.
        ShiftObserverDisposable(owner, observer)
    }
    LaunchedEffect(Unit) { ShiftEvents.changed.collect(ShiftLoadCollector<Unit>(ctx, state)) }
    // snapshotFlow emits the current value as soon as collection starts, and drop(1) skips it, so
    // only later changes of ShiftApi.changed call load.
    LaunchedEffect(Unit) { snapshotFlow { ShiftApi.changed }.drop(1).collect { load(ctx, state) } }

    // Read on every recomposition, so the texts and the switch follow each new value written to
    // state.
    val open = state.value.open
    Row(
        modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(M.c.surface).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(if (open) "Я работаю" else "Работу окончил", style = mFont(15.5f, FontWeight.SemiBold, M.c.textPrimary))
            Text(
                if (open) "Смена открыта — заказы рядом приходят сами" else "Включите, чтобы получать заказы рядом",
                style = mFont(14.5f, color = M.c.textSecondary),
            )
        }
        MSwitch(checked = open, onChange = { on ->
            if (!busy.value) {
                // on is the value the user asked for: true opens the shift and false closes it,
                // and taps are dropped while busy is true.
                scope.launch(block = if (on) ShiftOpenRunner(ctx, permissionLauncher, busy, permissionWaiter, state) else ShiftCloseBlock(busy, state))
            }
        })
    }
}

/** GET /dispatch/shift; a failed request keeps what the row shows. */
internal suspend fun load(ctx: Context, state: MutableState<MasterShiftState>) {
    // A successful response replaces the whole state, so the switch and both texts redraw from the
    // server's answer.
    runCatching { ShiftAPI.get() }.getOrNull()?.let { state.value = it }
}

/** Opens the shift at the current point; without a location the shift is not opened. */
internal suspend fun open(
    ctx: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    busy: MutableState<Boolean>,
    permissionWaiter: MutableState<CompletableDeferred<Boolean>?>,
    state: MutableState<MasterShiftState>,
) {
    // Set before the permission dialog, so the switch stays locked for the whole flow, and the
    // finally block clears it on every exit, including the early return when there is no location.
    busy.value = true
    try {
        if (!LocationOnce.granted(ctx)) {
            val waiter = CompletableDeferred<Boolean>()
            // The waiter is stored before launching the dialog so the launcher callback can find
            // it; await suspends until the user answers.
            permissionWaiter.value = waiter
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            // The granted flag is not used here: LocationOnce.current alone decides whether to go
            // on.
            waiter.await()
        }
        val geo = LocationOnce.current(ctx)
        if (geo == null) {
            MasterToast.show("Разрешите доступ к геолокации — без неё заказы рядом не придут", false)
            return
        }
        // The first and second parts of the location are passed to ShiftAPI.set in that order, and
        // the server's answer becomes the new state.
        state.value = ShiftAPI.set(true, geo.first, geo.second)
        // tryEmit does not suspend; the emission also reaches this row's own collector on
        // ShiftEvents.changed.
        ShiftEvents.changed.tryEmit(Unit)
        MasterToast.show("Смена открыта")
    } catch (e: Exception) {
        // One toast covers any exception from the permission step, the location lookup or the
        // request.
        MasterToast.show("Не удалось открыть смену", false)
    } finally {
        busy.value = false
    }
}

/**
 * Closing needs no location, so both coordinates are sent as null; busy is handled the same way as
 * in open.
 */
internal suspend fun close(busy: MutableState<Boolean>, state: MutableState<MasterShiftState>) {
    busy.value = true
    try {
        state.value = ShiftAPI.set(false, null, null)
        ShiftEvents.changed.tryEmit(Unit)
        MasterToast.show("Смена закрыта")
    } catch (e: Exception) {
        MasterToast.show("Не удалось закрыть смену", false)
    } finally {
        busy.value = false
    }
}
