package ru.renberio.masters.features.locked

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.renberio.masters.features.orders.PickedMedia
import ru.renberio.masters.features.orders.readPickedPhoto

private suspend fun pickCommissionPhoto(context: Context, uri: Uri, photo: MutableState<PickedMedia?>) {
    // Replaces any earlier selection, so only the latest picked receipt photo is kept.
    photo.value = readPickedPhoto(context, uri, "receipt.jpg")
}
