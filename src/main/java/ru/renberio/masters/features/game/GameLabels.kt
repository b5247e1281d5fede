/*
 * Defines ready-made Compose content lambdas for the game screen: a replay label built from an
 * icon and a word, a status message renderer for animated content, and two row-scoped button
 * labels. Text styles come from mFont, with colours from hex values or the JP palette.
 */
package ru.renberio.masters.features.game

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont

internal val replayLabel: @Composable () -> Unit = {
        MIconWord(
            "undo",
            "Сначала",
            20.dp,
            hex(0x2AABEE),
            2.8f,
        )
    }

// Status message: size, weight and colour depend on the message kind.
internal val slotMessageContent: @Composable AnimatedContentScope.(Pair<String, GameEngine.MessageKind>) -> Unit = { (message, kind) ->
        val isLose = kind == GameEngine.MessageKind.Lose
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            style = mFont(
                if (isLose) 12.5f else 14f,
                if (kind == GameEngine.MessageKind.Big) FontWeight.Black else FontWeight.Bold,
                when (kind) {
                    // Kinds other than Big and Lose fall to the amber colour at 14 size with Bold
                    // weight; Lose gets 12.5 size.
                    GameEngine.MessageKind.Big -> JP.green
                    GameEngine.MessageKind.Lose -> JP.muted
                    else -> hex(0xFCD34D)
                }
            ).copy(textAlign = TextAlign.Center),
        )
    }

/**
 * Typed as a RowScope lambda so it can fill a button's row content slot.
 */
internal val buyLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Купить",
            style = mFont(16f, FontWeight.Bold, hex(0xF59E0B)),
        )
    }

/**
 * Matches the buy label's size and weight, so the two differ only in colour.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Отмена",
        style = mFont(16f, FontWeight.Bold, hex(0xE8EEF3)),
    )
}
