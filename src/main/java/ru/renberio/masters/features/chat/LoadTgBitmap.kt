/*
 * Puts a bitmap for a non-video viewer item into images under its id.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun loadTgBitmap(
    context: Context,
    item: TGViewerItem,
    images: SnapshotStateMap<Int, Bitmap>,
) {
    ChatImageLoading.testBitmap?.let { images[item.id] = it }
    // A test bitmap stored above also returns here, since the entry then already exists.
    if (item.video != null || images[item.id] != null || !ChatImageLoading.enabled) return
    loadBitmap(context, item.path)?.let { images[item.id] = it }
}
