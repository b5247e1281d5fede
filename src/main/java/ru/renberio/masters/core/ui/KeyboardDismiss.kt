/*
 * Two Compose modifiers that clear focus and hide the software keyboard. The dismiss modifier
 * shares one DismissState between its pointer loop and its nested scroll connection: the loop
 * resets the flags on each down and sets dragging once the finger passes touch slop, and the
 * connection reads them so a finger scroll hides the keyboard at most once per gesture. The keep
 * modifier registers its window bounds in KeyboardKeepRegions under a per-composition owner key
 * and removes them on dispose; the dismiss modifier checks each down point against those regions.
 */
package ru.renberio.masters.core.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView

/**
 * Убирает клавиатуру (снимая фокус):
 *
 * • по тапу без движения пальца;
 * • при прокрутке контента пальцем.
 *
 * Жест, начатый над областью с [keepsKeyboardOnTap], клавиатуру не убирает.
 */
fun Modifier.dismissKeyboardOnTapAndScroll(): Modifier = composed {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val view = LocalView.current
    // Состояние текущего жеста.
    val keep = remember { DismissState() }

    // Снять фокус и спрятать клавиатуру.
    val hideAction = remember(focus, keyboard) {
        {
            focus.clearFocus()
            keyboard?.hide()
        }
    }
    // rememberUpdatedState lets the scroll connection, which is remembered without keys, and the
    // pointerInput(Unit) block call the newest hideAction after the focus manager or keyboard
    // controller changes.
    val hide = rememberUpdatedState(hideAction)

    val consumeScroll = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Прокрутка пальцем вне keep-области прячет клавиатуру один раз за жест.
                if (source == NestedScrollSource.UserInput && available != Offset.Zero &&
                    keep.dragging && !keep.keep && !keep.hiddenThisGesture) {
                    keep.hiddenThisGesture = true
                    hide.value()
                }
                // Returning zero consumes nothing, so scrolling itself is unaffected.
                return Offset.Zero
            }
        }
    }

    this
        // Сдвиг модификатора относительно окна, чтобы перевести позицию касания в координаты окна.
        .onGloballyPositioned {
            keep.origin = it.positionInWindow()
        }
        .nestedScroll(consumeScroll)
        .pointerInput(Unit) {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed = false sees the down even when a child
                // consumes it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // The down position is local to this node, so adding the window offset gives
                // window coordinates: a down at (10, 20) with origin (0, 100) is checked as (10,
                // 120).
                keep.keep = KeyboardKeepRegions.contains(view, down.position + keep.origin)
                keep.hiddenThisGesture = false
                keep.dragging = false
                // Было ли движение дальше порога или мульти-тач — тогда это не тап.
                var moved = false
                while (true) {
                    // The Final pass runs after children have seen the event, so isConsumed shows
                    // whether a child handled the tap.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    if (event.changes.size > 1) moved = true
                    // Ends the gesture if the first pointer is no longer in the event.
                    val mine = event.changes.firstOrNull { it.id == down.id } ?: break
                    if ((mine.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        keep.dragging = true
                        moved = true
                    }
                    if (mine.pressed) continue
                    keep.dragging = false
                    if (!moved && !mine.isConsumed && !keep.keep) hide.value()
                    break
                }
                keep.dragging = false
            }
        }
}

/** Тап по элементу с этим модификатором не убирает клавиатуру. */
fun Modifier.keepsKeyboardOnTap(): Modifier = composed {
    val view = LocalView.current
    val owner = remember { Any() }
    // Drops this node's region when it leaves composition.
    DisposableEffect(owner) { onDispose { KeyboardKeepRegions.remove(owner) } }
    // Re-registers on every layout pass, so the stored bounds track moves and resizes.
    this.onGloballyPositioned { KeyboardKeepRegions.put(owner, view, it.boundsInWindow()) }
}
