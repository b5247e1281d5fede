package ru.renberio.masters.features.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Replaces previously picked photos instead of appending to them.
 */
internal suspend fun pickHomeworkPhotos(
    uris: List<Uri>,
    context: Context,
    photos: MutableState<List<ByteArray>>,
) {
    // Only the first six picked images are used; unreadable ones are skipped.
    photos.value = uris.take(6).mapNotNull { uri ->
        PickedImage.jpeg(context, uri)
    }
}
