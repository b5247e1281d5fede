/*
 * Opens the shift: reads the location, posts it with open=true, stores the shift state the server
 * returns, and toasts the result.
 */
package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState
import ru.renberio.masters.core.ui.design.MasterToast

// Shift card actions: opening sends the current location, so without it the shift is not opened.

internal suspend fun openShift(busy: MutableState<Boolean>, state: MutableState<MasterShiftState?>) {
    busy.value = true
    try {
        // A failed location lookup becomes null, so it ends in the same permission toast.
        val geo = runCatching { LocationService.currentLocation() }.getOrNull()
        if (geo == null) {
            MasterToast.show("Разрешите доступ к геолокации — без неё заказы рядом не придут", false)
            return
        }
        try {
            state.value = ShiftApi.set(true, geo.first, geo.second)
            MasterToast.show("Смена открыта")
        } catch (e: Exception) {
            MasterToast.show("Не удалось открыть смену", false)
        }
    } finally {
        // Runs on the early return too, so busy is cleared after a missing location as well.
        busy.value = false
    }
}
