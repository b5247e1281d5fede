package ru.renberio.masters.features.orders

/**
 * Suspends until accept() finishes; its exceptions propagate to the caller.
 */
private suspend fun acceptOrder(vm: OrderDetailViewModel) {
    vm.accept()
}
