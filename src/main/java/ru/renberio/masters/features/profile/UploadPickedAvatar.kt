package ru.renberio.masters.features.profile

import android.content.Context
import android.net.Uri
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.MasterToast

/** Converts the picked gallery image to JPEG bytes and uploads it as the avatar. */
internal suspend fun uploadPickedAvatar(context: Context, uri: Uri, vm: ProfileViewModel) {
    // A null conversion ends here quietly: no upload, no toast, no refresh.
    val bytes = PickedImage.jpeg(context, uri) ?: return
    vm.uploadAvatar(bytes)
    // avatarError is read after the upload returns; a non-null value skips both toast and refresh.
    if (vm.avatarError == null) {
        // Upload succeeded: confirm it and refresh the shared master context.
        MasterToast.show("Фото обновлено — его видит администратор")
        MasterContext.refresh()
    }
}
