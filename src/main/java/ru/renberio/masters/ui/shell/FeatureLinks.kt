/*
 * Connects feature modules to the shell through a single install entry point. Each call reinstalls
 * the calls, push, schedule and shift modules, while only the first call fills the hook properties
 * of the home, locked, profile, support and chat modules with lambdas. The call hooks turn a type
 * string into CallUserType, with MANAGER for any unmatched text, convert the id with toInt and
 * pass both to CallEngine.startCall. ProfileCalls matches lowercase strings exactly, so "Root"
 * becomes MANAGER there but ROOT through CallLauncher or ChatHooks. Busy and idle checks both
 * compare CallEngine.status with IDLE.
 */
package ru.renberio.masters.ui.shell

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.features.calls.CallEngine
import ru.renberio.masters.features.calls.CallStatus
import ru.renberio.masters.features.calls.CallUserType
import ru.renberio.masters.features.calls.CallsFeature
import ru.renberio.masters.features.chat.ChatHooks
import ru.renberio.masters.features.game.GameApi
import ru.renberio.masters.features.home.HomeLinks
import ru.renberio.masters.features.home.ShiftWatcher
import ru.renberio.masters.features.locked.LockedHooks
import ru.renberio.masters.features.orders.OfferCenter
import ru.renberio.masters.features.orders.OrderDetailScreen
import ru.renberio.masters.features.profile.KeysScreen
import ru.renberio.masters.features.profile.MyKeysScreen
import ru.renberio.masters.features.profile.ProfileCalls
import ru.renberio.masters.features.push.PushFeature
import ru.renberio.masters.features.schedule.ScheduleFeature
import ru.renberio.masters.features.support.CallLauncher

/**
 * Единая точка склейки feature-модулей с оболочкой: установка [CallsFeature],
 * [PushFeature], [ScheduleFeature] и [ShiftWatcher], коллбэки звонков, тяжёлые
 * экраны (заказ, ключи) и кэш плашки монет.
 *
 * Установка модулей выполняется при каждом вызове; регистрация хуков — один раз
 * (installed-guard).
 */
internal object FeatureLinks {

    /**
     * Set to true before any hook is assigned, so every later install only reinstalls the modules
     * and then returns; the flag lives as long as the object.
     */
    private var installed = false
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Main.immediate runs the
     * collector on the main thread, starting at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun install(context: Context) {
        CallsFeature.install(context)
        PushFeature.install(context)
        ScheduleFeature.install()
        ShiftWatcher.install(context)

        // Placed after the module installs, so those run on every call; moving it above them would
        // make them run only once.
        if (installed) return
        installed = true

        // Тяжёлые экраны, которые ui/home может только звать.
        HomeLinks.orderDetail = { orderId, onBack ->
            OrderDetailScreen(orderId, MasterContext.orders.firstOrNull { it.id == orderId }, onBack)
        }
        // Remembered local state switches between screens: KeysScreen's second callback opens
        // MyKeysScreen, whose back returns to KeysScreen, while KeysScreen's own onBack leaves
        // through the caller's onBack.
        HomeLinks.keysScreen = { onBack ->
            var showKeys by remember { mutableStateOf(false) }
            if (showKeys) MyKeysScreen(onBack = { showKeys = false }) else KeysScreen(onBack, { showKeys = true })
        }

        // Экран заблокированности — «Связаться с нами».
        LockedHooks.startAdminCall = { id, name ->
            CallEngine.startCall(CallUserType.ROOT, id.toInt(), name)
        }
        // Профиль — «Связаться с поддержкой».
        ProfileCalls.startCall = { type, id, name ->
            CallEngine.startCall(
                when (type) {
                    "master" -> CallUserType.MASTER
                    "root" -> CallUserType.ROOT
                    else -> CallUserType.MANAGER
                },
                id.toInt(),
                name,
            )
        }
        // Звонки из поддержки.
        CallLauncher.start = { type, id, name ->
            CallEngine.startCall(
                when (type.uppercase()) {
                    "MASTER" -> CallUserType.MASTER
                    "ROOT" -> CallUserType.ROOT
                    else -> CallUserType.MANAGER
                },
                id.toInt(),
                name,
            )
        }
        // True for any status other than IDLE; ChatHooks.callIdle below is its exact negation.
        CallLauncher.isBusy = {
            CallEngine.status != CallStatus.IDLE
        }
        // Звонки из чата.
        ChatHooks.startCall = { type, id, name ->
            CallEngine.startCall(
                when (type.uppercase()) {
                    "MASTER" -> CallUserType.MASTER
                    "ROOT" -> CallUserType.ROOT
                    else -> CallUserType.MANAGER
                },
                id.toInt(),
                name,
            )
        }
        ChatHooks.callIdle = {
            CallEngine.status == CallStatus.IDLE
        }
        // Чат ведёт на тот же профиль заказа.
        ChatHooks.orderDetail = { orderId, onBack ->
            OrderDetailScreen(orderId, MasterContext.orders.firstOrNull { it.id == orderId }, onBack)
        }
        // Uses the context passed by the caller, not the one given to install.
        HomeLinks.masterCoins = { ctx -> GameApi.cachedCoins(ctx) }

        // Сигнал из push «обнови список заказов».
        scope.launch {
            // Launched only on the first install, so repeated calls never add a second collector;
            // collect suspends for as long as the scope lives.
            PushFeature.offerRefresh.collect {
                // The emitted value is ignored; every signal triggers a refresh.
                OfferCenter.refreshNow()
            }
        }
    }
}
