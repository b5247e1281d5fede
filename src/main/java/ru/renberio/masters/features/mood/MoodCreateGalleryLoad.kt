/*
 * Turns a picked gallery file into a story draft. The content MIME type chooses video or photo
 * preparation. Then the busy flag is cleared, and the draft is published or a toast is shown.
 */
package ru.renberio.masters.features.mood

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import ru.renberio.masters.core.ui.design.MasterToast

internal class MoodCreateGalleryLoad(
    @JvmField
    public final val context: Context,
    @JvmField
    public final val uri: Uri,
    @JvmField
    public final val busy: MutableState<Boolean>,
    @JvmField
    public final val draft: MutableState<StoryDraft?>
) {
    public final suspend fun run() {
        val mime = context.contentResolver.getType(uri).orEmpty()
        // A missing type becomes an empty string, so the file goes down the photo path.
        val result = if (mime.startsWith("video/")) {
            prepareGalleryVideo(context, uri)
        } else {
            prepareGalleryPhoto(context, uri)
        }
        // The busy flag is cleared before either outcome is handled, so the screen unlocks on
        // success and on failure.
        busy.value = false
        val prepared = result.getOrNull()
        if (prepared != null) {
            draft.value = prepared
        }
        val error = result.exceptionOrNull()
        // The toast shows the error's own message and falls back to a fixed text when the message
        // is null.
        if (error != null) {
            MasterToast.show(error.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b", false)
        }
    }
}
