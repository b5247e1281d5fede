/*
 * Builds a thumbnail bitmap for a picked media item from its uri and kind on the IO dispatcher,
 * suspending the caller until the bitmap, possibly null, is ready.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun PickedChatMedia.thumbnailTask(context: Context): suspend CoroutineScope.() -> Bitmap? =
    { localThumbnail(context, uri, kind, 240) }

internal suspend fun thumbnailOf(context: Context, m: PickedChatMedia): Bitmap? =
    withContext(Dispatchers.IO, m.thumbnailTask(context))
