package ru.renberio.masters.features.profile

// Re-pulls the profile when the lifecycle observer fires.
internal suspend fun refreshOnResume(vm: ProfileViewModel) {
    // Same call as refreshProfile; only the lifecycle trigger differs.
    vm.refresh()
}
