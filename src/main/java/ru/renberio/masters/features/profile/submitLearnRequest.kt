/*
 * Sends the selected items as a request, then reloads the learning home so status and program
 * reflect it; failures other than cancellation show an error toast, and busy is cleared
 * afterwards.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.chat.serverMessage

internal suspend fun submitLearnRequest(
    selected: MutableState<Set<String>>,
    status: MutableState<LearnStatus?>,
    errorText: MutableState<String?>,
    program: MutableState<LearnProgram?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Sorting sends the set in a stable order, whatever the set's iteration order.
        LearnApi.request(selected.value.sorted())
        MasterToast.show("Заявка отправлена администратору")
        loadLearnHome(status, errorText, program, selected)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        MasterToast.show(serverMessage(e, "Не удалось отправить заявку"), false)
    }
    busy.value = false
}
