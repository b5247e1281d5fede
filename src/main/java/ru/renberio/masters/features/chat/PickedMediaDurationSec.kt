/*
 * Reads a picked media item's duration in seconds on the IO dispatcher, suspending the caller
 * until the result, possibly null, is ready. Audio and video go through the same lookup by uri.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun PickedChatMedia.durationSecTask(context: Context): suspend CoroutineScope.() -> Double? =
    { ChatMedia.durationSec(context, uri) }

internal suspend fun audioDurationOf(context: Context, m: PickedChatMedia): Double? =
    withContext(Dispatchers.IO, m.durationSecTask(context))

internal suspend fun videoDurationOf(context: Context, m: PickedChatMedia): Double? =
    withContext(Dispatchers.IO, m.durationSecTask(context))
