/*
 * Builds the order detail screen's action buttons from the order's status and the view model's
 * busy flag, and formats the visit-time line. Every button only reports a DetailAction through the
 * callback, so the caller decides what each one does.
 */
package ru.renberio.masters.features.orders

import androidx.compose.runtime.Composable
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderDates
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.state.CommissionState
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.features.locked.CommissionAcceptBlock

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
