/*
 * Draws the game toast as a shadowed, gold-bordered card row with an icon and a message. While
 * AnimatedVisibility plays its exit animation, the toast passed in may already be null, so the
 * last non-null toast is remembered and drawn instead.
 */
package ru.renberio.masters.features.game

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.ui.design.mFont

/**
 * Тост-плашка с иконкой и текстом внутри AnimatedVisibility.
 */
internal class GameToastOverlay(private val toast: GameEngine.Toast?) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Запоминаем последний непустой тост, чтобы при скрытии было что показывать.
        val lastToast = remember { mutableStateOf(toast) }
        // A null toast leaves the previous value in place. Example: toast A, then null on
        // dismissal; lastToast stays A, so the exiting card still shows A.
        if (toast != null) lastToast.value = toast
        val shown = lastToast.value
        // Null only when no toast has arrived yet, so nothing is drawn.
        if (shown != null) {
            // The outer padding sits outside the shadow, and the background and border share one
            // rounded shape.
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .shadow(
                        14.dp,
                        RoundedCornerShape(16.dp),
                        ambientColor = Color.Black.copy(alpha = 0.5f),
                        spotColor = Color.Black.copy(alpha = 0.5f),
                    )
                    .background(JP.card, RoundedCornerShape(16.dp))
                    .border(2.dp, JP.gold, RoundedCornerShape(16.dp))
                    .padding(horizontal = 18.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is a text string, drawn at size 17 beside the bold size-14 message.
                Text(shown.icon, style = mFont(17f, color = Color.White))
                Text(
                    shown.text,
                    style = mFont(14f, FontWeight.Bold, Color.White),
                )
            }
        }
    }
}
