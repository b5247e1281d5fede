package ru.renberio.masters.features.home

import androidx.compose.runtime.MutableState

// Setters for the home screen's state holders.

private fun setWeekStats(state: MutableState<WeekStatsDTO>, dto: WeekStatsDTO) {
    // Writing value notifies Compose, so composables reading this state recompose.
    state.value = dto
}
private fun setIntStateA(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
private fun setIntStateB(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
/**
 * Internal, unlike its neighbours, so other files in the module can switch rooms.
 */
internal fun setChatRoom(state: MutableState<HomeChatRoom>, room: HomeChatRoom) {
    state.value = room
}
private fun setRoute(state: MutableState<HomeRoute>, route: HomeRoute) {
    state.value = route
}
