/*
 * Takes a camera photo and shrinks it off the main thread. It then clears the busy flag and stores
 * a JPEG photo draft, or shows a failure toast.
 */
package ru.renberio.masters.features.mood

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.renberio.masters.core.ui.design.MasterToast

internal class MoodCreateTakePhoto(
    @JvmField
    public final val camera: StoryCamera,
    @JvmField
    public final val context: Context,
    @JvmField
    public final val busy: MutableState<Boolean>,
    @JvmField
    public final val draft: MutableState<StoryDraft?>
) {
    public final suspend fun run() {
        val photo = camera.takePhoto()
        val processed = if (photo != null) {
            // File work runs on the IO dispatcher, and a null capture skips it.
            withContext(Dispatchers.IO) { shrinkPhoto(context, photo) }
        } else {
            null
        }
        // The flag is cleared before the outcome is checked, so failures also unlock the UI.
        busy.value = false
        if (processed != null) {
            // The last draft field stays null for photos.
            draft.value = StoryDraft(
                "photo",
                processed,
                "image/jpeg",
                null,
            )
        } else {
            MasterToast.show("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e", false)
        }
    }
}
