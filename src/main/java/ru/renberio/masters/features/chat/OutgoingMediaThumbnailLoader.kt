/*
 * Builds the thumbnail for an outgoing media item by passing its picked uri and kind to
 * localThumbnail. loadOutgoingThumb creates a one-off loader and runs it in a single suspend call.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.graphics.Bitmap

internal class OutgoingMediaThumbnailLoader(
    private val context: Context,
    private val item: ChatRoomViewModel.OutgoingMedia,
) {
    suspend fun load(): Bitmap? = localThumbnail(context, item.picked.uri, item.picked.kind)
}

internal suspend fun loadOutgoingThumb(context: Context, item: ChatRoomViewModel.OutgoingMedia): Bitmap? =
    OutgoingMediaThumbnailLoader(context, item).load()
