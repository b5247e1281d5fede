package ru.renberio.masters.features.profile

// Loads the schedule into the view model.
internal suspend fun loadSchedule(vm: ProfileViewModel) {
    // Delegates entirely to the view model; no result is checked here.
    vm.loadSchedule()
}
