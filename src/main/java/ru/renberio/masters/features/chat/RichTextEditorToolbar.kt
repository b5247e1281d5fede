/*
 * Supplies a Compose TextToolbar that publishes the requested actions as a MenuState in menuState
 * for a custom menu to draw, and clears it on hide. The paste action is wrapped so that
 * pastingState is set to true before the real paste runs. The editor field reads that flag to
 * treat the next text change as a styled paste.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/** Custom [TextToolbar]: shows our styled menu instead of the plain system one; copy/cut/paste/select-all still work. */
internal class RichTextEditorToolbar(
    private val pastingState: MutableState<Boolean>,
    private val menuState: MutableState<MenuState?>,
) : TextToolbar {
    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        status = TextToolbarStatus.Shown
        // If paste is null, it stays null and the MenuState gets no paste action.
        var paste = onPasteRequested
        if (paste != null) {
            // The original callback is copied into a val because paste is reassigned below, and a
            // lambda that captured the var would call itself.
            val pasteFn = paste
            paste = {
                pastingState.value = true
                pasteFn()
            }
        }
        val menu = MenuState(rect, onCopyRequested, paste, onCutRequested, onSelectAllRequested)
        menuState.value = menu
    }

    override fun hide() {
        status = TextToolbarStatus.Hidden
        menuState.value = null
    }
}
