/*
 * Holds a Compose-observable badge flag that a background loop refreshes every minute from a
 * swappable suspend checker; call startRefreshing once to begin.
 */
package ru.renberio.masters.core.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ScheduleBadgeState {
    var needsSchedule by mutableStateOf(false)
    /** Асинхронно возвращает значение для needsSchedule; опрашивается раз в минуту. */
    var checker: (suspend () -> Boolean)? = null
    private var job: Job? = null
    fun startRefreshing() {
        // Only one polling loop is ever launched, since job is never cleared.
        if (job != null) return
        job = appScope.launch {
            while (isActive) {
                // A null checker skips the poll, and a thrown error keeps the previous value.
                checker?.let { c -> runCatching { needsSchedule = c() } }
                delay(60_000)
            }
        }
    }
}
