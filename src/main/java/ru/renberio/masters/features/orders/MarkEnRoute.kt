/*
 * Delegates to the view model's markEnRoute call, suspending until it returns.
 */
package ru.renberio.masters.features.orders

internal suspend fun markEnRoute(vm: OrderDetailViewModel) {
    vm.markEnRoute()
}
