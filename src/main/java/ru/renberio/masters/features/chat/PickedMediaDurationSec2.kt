package ru.renberio.masters.features.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a suspend block that reads this item's duration from its uri.
 */
private fun PickedChatMedia.durationSecTask(context: Context): suspend CoroutineScope.() -> Double? =
    { ChatMedia.durationSec(context, uri) }
