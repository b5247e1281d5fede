/*
 * Delegates to the view model's dobor call, suspending until it returns.
 */
package ru.renberio.masters.features.orders

internal suspend fun dobor(vm: OrderDetailViewModel) {
    vm.dobor()
}
