/*
 * Delegates to the view model's markOnPlace call, suspending until it returns.
 */
package ru.renberio.masters.features.orders

internal suspend fun markOnPlace(vm: OrderDetailViewModel) {
    vm.markOnPlace()
}
