package ru.renberio.masters.features.orders

/**
 * Suspends until markOnPlace() finishes; its exceptions propagate to the caller.
 */
private suspend fun markOnPlace(vm: OrderDetailViewModel) {
    vm.markOnPlace()
}
