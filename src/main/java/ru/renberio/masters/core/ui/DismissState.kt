package ru.renberio.masters.core.ui

import androidx.compose.ui.geometry.Offset

/**
 * Plain fields, not Compose state, so writes trigger no recomposition.
 */
internal class DismissState {
    var dragging: Boolean = false
    var origin: Offset = Offset.Zero
    var keep: Boolean = false
    var hiddenThisGesture: Boolean = false // ← скрыт ли элемент в текущем жесте
}
