/*
 * Converts the picked image Uri via PickedImage.jpeg and stores the result in vm.topUpPhoto.
 */
package ru.renberio.masters.features.profile

import android.content.Context
import android.net.Uri

internal class TopUpSheetPickPhoto(
    private val context: Context,
    private val uri: Uri,
    private val vm: ProfileViewModel,
) {
    suspend operator fun invoke() {
        val bs = PickedImage.jpeg(context, uri)
        // A null result leaves any previously picked photo unchanged.
        if (bs != null) vm.topUpPhoto = bs
    }
}
