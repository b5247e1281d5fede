package ru.renberio.masters.features.orders

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.MasterToast

/** Send a chosen photo into the dispatcher chat. The photo uploads into the dispatcher room,
 *  and a notice ("Фото по заказу №…") is sent so the dispatcher knows which order it belongs to. */
internal suspend fun sendPickedPhoto(
    context: Context,
    uri: Uri,
    vm: OrderDetailViewModel,
    sendingPhoto: MutableState<Boolean>,
) {
    sendingPhoto.value = true
    try {
        val media = readPickedPhoto(context, uri, "order${vm.order?.order ?: 0}.jpg") ?: return
        // Rooms are refreshed only when no dispatch room is cached yet.
        if (MasterContext.dispatchRoom == null) MasterContext.refreshRooms()
        val dispatchRoom = MasterContext.dispatchRoom
        if (dispatchRoom == null) {
            MasterToast.show("Диспетчерская ещё не создана", false)
            return
        }
        try {
            ChatUpload.uploadImage(dispatchRoom.id, media)
            // The notice is sent only after the upload succeeds, and is skipped when the order has
            // no display number.
            vm.order?.displayNumber?.let { DispatchMessenger.send("Фото по заказу №$it") }
            MasterToast.show("Фото отправлено в диспетчерскую")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            MasterToast.show(e.userFacingMessage("Не удалось отправить фото"), false)
        }
    } finally {
        // Runs on every exit, including the early returns, so the sending flag never stays set.
        sendingPhoto.value = false
    }
}
