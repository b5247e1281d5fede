package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState

/**
 * Перезагружает заказ, включая индикатор обновления на время загрузки.
 */
private suspend fun reloadOrders(
    vm: OrderDetailViewModel,
    refreshing: MutableState<Boolean>,
) {
    // The flag stays true while reload() suspends.
    refreshing.value = true
    vm.reload()
    // Runs only after reload() returns; an exception from it leaves the flag set.
    refreshing.value = false
}
