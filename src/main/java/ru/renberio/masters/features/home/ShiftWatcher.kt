package ru.renberio.masters.features.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.features.orders.ShiftApi

/**
 * Держит «инфраструктуру смены» в согласии с залогиненностью:
 * ShiftTracker и ShiftLocationService синхронизируются с состоянием смены.
 *
 * Принцип: источник правды — ShiftAPI.get(). Мы опрашиваем его раз в минуту,
 * итог синкаем в ShiftTracker + ShiftLocationService.
 *
 * Для сотрудников офиса (isStaff) слежение останавливается и опрос не ведётся.
 */
object ShiftWatcher {
    /**
     * SupervisorJob keeps one failed collector from cancelling the other two; the scope is never
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var started = false

    fun install(ctx: Context) {
        // Repeated calls are no-ops, so the collectors are never launched twice.
        if (started) return
        started = true
        // The application context is kept because these collectors outlive any Activity.
        val app = ctx.applicationContext

        // Единый цикл проверки — мгновенный старт при каждом логине (при переключении
        // аккаунта collectLatest отменяет проверку прошлого аккаунта) + периодика
        // раз в минуту. Без логина и для staff слежение останавливается.
        scope.launch {
            Session.state.map { it is Session.State.LoggedIn }.distinctUntilChanged().collectLatest { loggedIn ->
                if (!loggedIn || Session.isStaff()) { ShiftTracker.stop(); ShiftLocationService.stop(app); return@collectLatest }
                // Runs until collectLatest cancels it on the next login-state change.
                while (true) {
                    sync(app)
                    delay(60_000L)
                }
            }
        }
        // Сигналы об изменении смены — ловим тоже, не ждём минутный опрос.
        scope.launch { ShiftEvents.changed.collect { sync(app) } }
        scope.launch {
            // snapshotFlow emits the current value first; the v > 0 check skips the zero value.
            snapshotFlow { ShiftApi.changed }.collect { v -> if (v > 0) sync(app) }
        }
    }

    /**
     * Сверяет ShiftTracker и ShiftLocationService с текущей сменой из ShiftAPI.get().
     * Ошибка запроса или отсутствие ответа — ничего не меняем.
     */
    suspend fun sync(ctx: Context) {
        // On an exception or null, tracking is left as it was.
        val s = runCatching { ShiftAPI.get() }.getOrNull() ?: return
        // An open shift without a locationToken is stopped like a closed one.
        if (s.open && s.locationToken != null) {
            ShiftTracker.resumeIfNeeded(ctx, s.locationToken, s.closesAt)
            // The tracker resumes even without permission; only the service needs fine or coarse
            // location.
            if (hasLocationPermission(ctx)) {
                ShiftLocationService.start(ctx)
            }
        } else {
            ShiftTracker.stop()
            ShiftLocationService.stop(ctx)
        }
    }

    private fun hasLocationPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
