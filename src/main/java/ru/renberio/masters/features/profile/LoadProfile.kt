/*
 * Runs the given view model's load from a suspend function, returning when that call returns.
 */
package ru.renberio.masters.features.profile

suspend fun loadProfile(vm: ProfileViewModel) {
    vm.load()
}
