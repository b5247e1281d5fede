/*
 * Delegates to the view model's accept call, suspending until it returns.
 */
package ru.renberio.masters.features.orders

internal suspend fun acceptOrder(vm: OrderDetailViewModel) {
    vm.accept()
}
