/*
 * Extends the standard video capture contract so the camera intent also carries the
 * ChatMediaLimits duration cap and a quality extra, while the parent still handles the output Uri.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.activity.result.contract.ActivityResultContracts

// просим камеру с ограничением длительности 120с
internal class CaptureVideoLimited : ActivityResultContracts.CaptureVideo() {
    /**
     * MediaStore treats quality 1 as high and 0 as low.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, ChatMediaLimits.VIDEO_MAX_SEC)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
}
