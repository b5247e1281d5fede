package ru.renberio.masters.features.chat

import androidx.compose.ui.geometry.Rect

// Состояние контекстного меню текста: область и действия (null — действие недоступно).
internal class MenuState(
    val rect: Rect,
    val onCopy: (() -> Unit)?,
    val onPaste: (() -> Unit)?,
    val onCut: (() -> Unit)?,
    val onSelectAll: (() -> Unit)?,
)
