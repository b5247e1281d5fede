/*
 * Handles one shutter press. In video mode, pressing down toggles recording. In photo mode, the
 * photo is taken only once every pointer is up. Callbacks are read through State when they are
 * called, so the newest lambdas run.
 */
package ru.renberio.masters.features.mood

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class MoodCreateShutterGesture(
    @JvmField
    public final val video: Boolean,
    @JvmField
    public final val recordingNow: State<Boolean>,
    @JvmField
    public final val start: State<() -> Unit>,
    @JvmField
    public final val stop: State<() -> Unit>,
    @JvmField
    public final val photo: State<() -> Unit>
) {
    public final suspend fun AwaitPointerEventScope.run() {
        awaitFirstDown()
        val startedAt = System.currentTimeMillis()
        // Remembers whether this press started recording, so a press that stopped recording never
        // stops it again on release.
        val startedRecording = if (video) {
            if (!recordingNow.value) {
                start.value.invoke()
                true
            } else {
                stop.value.invoke()
                false
            }
        } else {
            false
        }
        // Wait until every pointer is released.
        while (true) {
            val event = awaitPointerEvent()
            if (!event.changes.any { it.pressed }) {
                break
            }
        }
        if (!video) {
            photo.value.invoke()
        } else if (startedRecording && System.currentTimeMillis() - startedAt > 600L) {
            stop.value.invoke()
        }
    }
}
