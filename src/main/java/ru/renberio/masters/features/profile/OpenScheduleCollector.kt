/*
 * Turns a Boolean flow into navigation by calling openSchedule on the shared path state.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Signal -> navigation to the schedule.
internal class OpenScheduleCollector(private val pathState: MutableState<List<String>>) : FlowCollector<Boolean> {
    /**
     * Each true emission calls openSchedule again, with no deduplication here.
     */
    override suspend fun emit(value: Boolean) {
        if (value) pathState.openSchedule()
    }
}
