package ru.renberio.masters.features.chat

import ru.renberio.masters.core.ui.design.MasterToast

/** Opens a direct chat with [contact]; a returned error text is shown as a toast. */
internal class OpenDirectAction(
    private val vm: ChatListViewModel,
    private val contact: DmContact,
) {
    suspend operator fun invoke() {
        val s = vm.openDirect(contact)
        // A null result means success. Only an error text produces a toast.
        if (s != null) MasterToast.show(s, false)
    }
}
