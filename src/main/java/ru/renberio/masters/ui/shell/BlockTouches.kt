/*
 * Consumes every pointer change forever, so the content beneath gets no usable touches.
 */
package ru.renberio.masters.ui.shell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

suspend fun AwaitPointerEventScope.blockTouches() {
    while (true) {
        // The Initial pass reaches this handler before its children.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
    }
}
