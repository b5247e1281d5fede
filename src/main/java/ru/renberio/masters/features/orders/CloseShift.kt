/*
 * Closes the shift: sets busy, posts open=false without coordinates, stores the shift state the
 * server returns, and shows a success or failure toast.
 */
package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState
import ru.renberio.masters.core.ui.design.MasterToast

internal suspend fun closeShift(busy: MutableState<Boolean>, state: MutableState<MasterShiftState?>) {
    busy.value = true
    try {
        state.value = ShiftApi.set(false, null, null)
        MasterToast.show("Смена закрыта")
    } catch (e: Exception) {
        MasterToast.show("Не удалось закрыть смену", false)
    }
    busy.value = false
}
