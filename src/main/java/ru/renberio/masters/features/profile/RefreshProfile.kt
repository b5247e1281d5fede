package ru.renberio.masters.features.profile

/** Re-pulls the profile on request. */
private suspend fun refreshProfile(vm: ProfileViewModel) {
    // Same call as refreshOnResume; only the trigger differs.
    vm.refresh()
}
