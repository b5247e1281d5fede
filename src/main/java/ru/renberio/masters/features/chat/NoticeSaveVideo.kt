/*
 * Saves the item's video, shows the returned notice text, then clears it after 1.8 seconds.
 */
package ru.renberio.masters.features.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun noticeSaveVideo(
    context: Context,
    item: TGViewerItem,
    notice: MutableState<String?>,
) {
    // The caller must pass an item whose video is non-null, or the !! throws.
    val result = saveVideoWithNotice(context, item.video!!.path)
    notice.value = result
    delay(1_800)
    notice.value = null
}
