/*
 * Maps one pointer press onto ChatRecorder calls: pressBegan at the first down, dragChanged with
 * the offset from the down point in dp on each move, then pressEnded on release or pressCancelled
 * otherwise.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitRecordGesture(recorder: ChatRecorder) {
    val down = awaitFirstDown(requireUnconsumed = false)
    recorder.pressBegan()
    var pressEnded = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that went down is tracked; if it drops out of an event, the press
            // counts as cancelled.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                pressEnded = true
                break
            }
            val delta = change.position - down.position
            recorder.dragChanged(delta.x / density, delta.y / density)
            change.consume()
        }
    } finally {
        // A normal release ends the press; a lost pointer or an error cancels it.
        if (pressEnded) recorder.pressEnded() else recorder.pressCancelled()
    }
}
