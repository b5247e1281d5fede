/*
 * Shows a full-screen, call-style overlay driven by the shared AssistantCallState object.
 * AssistantCallOverlay composes nothing unless the call is active, and otherwise renders
 * AssistantCallContent under a dark theme. The content reads the call's start time, spoken text
 * and reply buttons from that state, ticks a local clock for the elapsed timer, and lays the
 * buttons out two per row. A tapped button, or a minute count picked after the "late" button, goes
 * through answer, which sends the reply, shows a confirmation and then hangs up; the red button
 * hangs up directly.
 */
package ru.renberio.masters.features.conference

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Locale

import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.MTheme
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.chat.ActionListSheet
import ru.renberio.masters.features.chat.AttachmentMeta
import ru.renberio.masters.features.chat.MasterExtrasApi
import ru.renberio.masters.features.chat.serverMessage

/**
 * Полноэкранный «звонок» от ассистента, рисуется поверх всего при
 * [AssistantCallState.active]. Кнопки ответа лежат сеткой по две в ряд,
 * «Опоздаю» ведёт к выбору минут.
 */
@Composable
fun AssistantCallOverlay() {
    // Returning before MTheme means no part of the call screen is composed while the call is
    // inactive.
    if (!AssistantCallState.active) return
    MTheme("dark") {
        AssistantCallContent()
    }
}

@Composable
internal fun AssistantCallContent() {
    val s = AssistantCallState
    var busy by remember { mutableStateOf(false) }
    var lateChooser by remember { mutableStateOf(false) }
    // Keyed on startedAt, so a call with a different start time clears the confirmation and shows
    // the buttons again; busy and lateChooser are not keyed this way.
    var sent by remember(s.startedAt) { mutableStateOf<String?>(null) }

    // `now` тикает раз в секунду, чтобы обновлять таймер длительности
    // звонка в формате "M:ss".
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val scope = rememberCoroutineScope()
    // The loop restarts when startedAt changes and stops with the effect's coroutine when this
    // content leaves composition; the one-second delay sets how often the timer text updates.
    LaunchedEffect(s.startedAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // The empty handler swallows system back, so the overlay is left only by answering or by
    // hanging up.
    BackHandler(enabled = true) {}

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(hex(0x1C2B3A), hex(0x0E1621)))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(30.dp))

            // Аватар
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(hex(0x3390EC), hex(0x8E5CF7)))),
                contentAlignment = Alignment.Center,
            ) {
                MIcon("sparkles", 44.dp, Color.White, strokeWidth = 2f)
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Ассистент", style = mFont(28f, FontWeight.SemiBold, Color.White))
                // Example: if now − startedAt is 125400 ms, elapsed is 125 s and the timer reads
                // "2:05"; a start time later than now is clamped to 0:00 instead of going
                // negative.
                val elapsed = ((now - s.startedAt) / 1000L).toInt().coerceAtLeast(0)
                // Locale.US keeps the seconds as ASCII digits whatever the device locale is.
                val timer = "${elapsed / 60}:" + String.format(Locale.US, "%02d", elapsed % 60)
                // The "tnum" feature asks for equal-width digits, so the line keeps its width as
                // the seconds change.
                Text(
                    "Лига Умельцев · $timer",
                    style = mFont(15f, color = Color.White.copy(alpha = 0.7f)).copy(fontFeatureSettings = "tnum"),
                )
            }

            if (s.text.isNotEmpty()) {
                Text(
                    text = "🔊 «${s.text}»",
                    modifier = Modifier.padding(horizontal = 28.dp),
                    style = mFont(16f, color = Color.White.copy(alpha = 0.9f)),
                    textAlign = TextAlign.Center,
                )
            }

            // This weighted spacer takes the free height, pushing the reply area and the hang-up
            // button to the bottom.
            Spacer(Modifier.weight(1f))

            // Кнопки (сетка по 2 в ряд) или подтверждение ответа.
            val done = sent
            // sent is read once into done so the non-null check can smart-cast; once it is set,
            // the button grid is replaced by the confirmation text.
            if (done != null) {
                Text("Ответ отправлен: $done", style = mFont(16f, FontWeight.SemiBold, Color.White))
            } else {
                Column(
                    Modifier.padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Example: five buttons give rows of 2, 2 and 1, and an empty button list
                    // gives no rows at all.
                    for (chunk in s.buttons.chunked(2)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            for (b in chunk) {
                                // Both cells in a row take weight 1, so each button gets half the
                                // row width; while busy, the buttons are dimmed to half alpha and
                                // stop reacting to taps.
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 52.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Color.White.copy(alpha = 0.14f))
                                        .alpha(if (busy) 0.5f else 1f)
                                        .pressable(enabled = !busy) {
                                            // The button with id "late" sends nothing by itself
                                            // and only opens the minute chooser; every other
                                            // button is answered at once with no minutes.
                                            if (b.id == "late") lateChooser = true
                                            else answer(scope, busy = { busy = it }, b, minutes = null, ok = { sent = b.title })
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        b.title,
                                        style = mFont(17f, FontWeight.SemiBold, Color.White),
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                            // The spacer fills the empty half of the row, so a lone last button
                            // keeps the same width as the paired ones instead of stretching.
                            if (chunk.size == 1) {
                                // Пустое место рядом с одиночной кнопкой в ряду.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            // Положить трубку.
            Box(
                Modifier
                    .padding(bottom = 30.dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(hex(0xFF3B30))
                    .pressable { s.hangUp() },
                contentAlignment = Alignment.Center,
            ) {
                // This button calls hangUp directly and sends no answer.
                MIconWord("phoneOff", "Завершить", 26.dp, Color.White, wordSize = 10f)
            }
        }
    }

    // The sheet offers 10, 20, 30 or 60 minutes, and its trailing lambda clears lateChooser.
    if (lateChooser) {
        ActionListSheet(
            title = "На сколько опоздаете?",
            actions = listOf(10, 20, 30, 60).map { m ->
                "$m минут" to {
                    // The "late" button is looked up again in the current list; if it is gone,
                    // picking a minute count sends nothing.
                    s.buttons.firstOrNull { it.id == "late" }
                        ?.let { late -> answer(scope, busy = { busy = it }, late, minutes = m, ok = { sent = late.title }) }
                }
            },
        ) { lateChooser = false }
    }
}

/** Отправляет ответ на звонок, затем через 1,2 с вызывает [AssistantCallState.hangUp]. */
private fun answer(
    scope: CoroutineScope,
    busy: (Boolean) -> Unit,
    b: AttachmentMeta.AssistantButton,
    minutes: Int?,
    ok: () -> Unit,
) {
    // busy is set before the coroutine starts, so the buttons are disabled before the request
    // begins.
    busy(true)
    scope.launch {
        try {
            // orderId is read from the shared state when the request runs, not when the button was
            // tapped.
            MasterExtrasApi.attendanceAnswer(AssistantCallState.orderId, b.id, minutes)
            // ok marks the reply as sent, so the confirmation stays on screen for the 1.2 s delay
            // before hangUp closes the call.
            ok()
            delay(1200)
            AssistantCallState.hangUp()
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops as cancelled; in that case
            // busy(false) below is not reached.
            if (e is CancellationException) throw e
            // Any other failure shows a toast and leaves the call open, and the buttons become
            // usable again through busy(false).
            MasterToast.show(serverMessage(e, "Не удалось отправить ответ"), false)
        }
        // This runs after a successful send and after a handled failure alike.
        busy(false)
    }
}
