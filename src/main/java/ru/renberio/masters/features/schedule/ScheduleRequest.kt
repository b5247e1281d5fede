/*
 * One global Compose state flag for opening the schedule screen; composables that read open
 * recompose when it changes.
 */
package ru.renberio.masters.features.schedule

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Флаг открытия экрана графика (Compose-состояние).
 */
object ScheduleRequest {
    var open by mutableStateOf(false)
}
