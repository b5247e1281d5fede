/*
 * Holds Compose-observable state for choosing days off in the week computed at construction. load
 * fetches the saved week, toggle edits the selection locally, and submit sends it sorted and
 * adopts the server's reply; preview fills state with no network call. On failure, earlier values
 * stay and only errorMessage is set.
 */
package ru.renberio.masters.features.schedule

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import ru.renberio.masters.core.state.ScheduleBadgeState

class ScheduleViewModel : ViewModel() {
    val weekStart = ScheduleDates.nextWeekStart()
    val weekDates = ScheduleDates.weekDates(weekStart)

    /**
     * The private setters mean only preview, load and submit change these flags, while selected
     * stays assignable from outside.
     */
    var status by mutableStateOf<String?>(null); private set
    var selected by mutableStateOf<Set<String>>(emptySet())
    var isLoading by mutableStateOf(true); private set
    var isSaving by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set

    fun preview(status: String?, daysOff: Set<String>) {
        this.status = status
        selected = daysOff
        isLoading = false
    }

    suspend fun load() {
        isLoading = true
        errorMessage = null
        try {
            val week = ScheduleApi.getMine(weekStart)
            status = week.status
            selected = week.daysOff.toSet()
        } catch (_: Exception) {
            errorMessage = "Не удалось загрузить график"
        }
        isLoading = false
    }

    fun toggle(iso: String) {
        // For example, with {a, b}, toggle(b) gives {a} and toggle(c) gives {a, b, c}.
        selected = if (iso in selected) selected - iso else selected + iso
    }

    suspend fun submit() {
        isSaving = true
        errorMessage = null
        try {
            val week = ScheduleApi.submitMine(weekStart, selected.sorted())
            status = week.status
            selected = week.daysOff.toSet()
            // The shared badge flag is cleared only after a successful submit.
            ScheduleBadgeState.needsSchedule = false
        } catch (_: Exception) {
            errorMessage = "Не удалось отправить заявку"
        }
        isSaving = false
    }
}
