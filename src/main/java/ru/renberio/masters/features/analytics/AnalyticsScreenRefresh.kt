package ru.renberio.masters.features.analytics

import androidx.compose.runtime.MutableState
import ru.renberio.masters.core.state.MasterContext

// Обновление данных аналитики с флагом индикатора обновления.
suspend fun refreshAnalytics(refreshing: MutableState<Boolean>) {
    refreshing.value = true
    MasterContext.refresh()
    // The flag goes back to false only after refresh returns normally.
    refreshing.value = false
}
