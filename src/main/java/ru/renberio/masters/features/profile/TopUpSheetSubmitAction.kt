/*
 * Submits the top-up through the view model, then shows a toast and closes the sheet on success.
 */
package ru.renberio.masters.features.profile

import ru.renberio.masters.core.ui.design.MasterToast

internal class TopUpSheetSubmitAction(
    private val vm: ProfileViewModel,
    private val dismiss: () -> Unit,
) {
    suspend operator fun invoke() {
        // This call must finish before topUpError is read, because that field is the only success
        // signal checked here.
        vm.submitTopUp()
        // при успешной отправке — тост и закрытие шита
        if (vm.topUpError == null) {
            MasterToast.show("Чек отправлен на проверку")
            dismiss()
        }
    }
}
