package ru.renberio.masters.features.profile

import androidx.compose.runtime.MutableState

/** Re-pulls the profile on request. */
private suspend fun refreshProfile(vm: ProfileViewModel) {
    // Same call as refreshOnResume; only the trigger differs.
    vm.refresh()
}

suspend fun refreshProfile(
    vm: ProfileViewModel,
    refreshing: MutableState<Boolean>
) {
    // Show the refresh indicator while the profile and schedule reload
    refreshing.value = true
    vm.load()
    // Runs after load() returns, so the indicator clears only once both finish.
    vm.loadSchedule()
    refreshing.value = false
}
