/*
 * Draws a shift card that loads the master's shift state itself and shows either a tap-to-open
 * card or the open-since and auto-close times with a Close pill, confirmed through a bottom action
 * sheet. Three remembered holders drive it: shift (null until the first answer), busy, and
 * confirmClose. A LaunchedEffect keyed on ShiftApi.changed runs load(), so each new value of that
 * key reads the state again. Click handlers pass the busy and shift holders to openShift and
 * closeShift in the composition's coroutine scope. hhmm turns ISO timestamps into local HH:MM, and
 * Tile and cardStyle supply shared visuals.
 */
package ru.renberio.masters.features.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.time.OffsetDateTime
import java.time.ZoneId
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

/**
 * Карточка смены.
 *
 *  - Смена ВЫКЛЮЧЕНА → карточка «Открыть смену» (тап по всей карточке).
 *  - Смена ВКЛ → «На смене с HH:MM · Закроется само в HH:MM» + красная «Закрыть»
 *    → ActionSheet «Закрыть смену?».
 *
 * Состояние грузит сама и перечитывает при изменении `ShiftApi.changed`.
 * Ошибка загрузки не роняет compose: без ответа — MasterShiftState(open=false).
 */
@Composable
fun ShiftCard(initial: MasterShiftState? = null) {
    // The scope belongs to this composition, so coroutines started from the click handlers are
    // cancelled when ShiftCard leaves the composition.
    val scope = rememberCoroutineScope()
    // shift == null — ответ ещё не пришёл (ничего не рисуем, не фейковый «выкл»).
    val shift = remember { mutableStateOf(initial) }
    // Идёт запрос смены — карточка и кнопка «Закрыть» неактивны.
    val busy = remember { mutableStateOf(false) }
    // ActionSheet закрытия смены.
    val confirmClose = remember { mutableStateOf(false) }
    // Read once per composition and used as the effect key below, so the effect restarts only when
    // this value differs from the one in the previous composition.
    val changed = ShiftApi.changed

    // Ошибка или пустой ответ — «выключена», если состояния ещё нет.
    suspend fun load() {
        // Any exception thrown by get() is treated the same as a null answer.
        val s = runCatching { ShiftApi.get() }.getOrNull()
        // A failed read fills in a closed placeholder only when nothing is shown yet; a state
        // already known from initial or an earlier load is kept. For example, if the card shows an
        // open shift and a reload fails, it stays open.
        if (s == null) {
            if (shift.value == null) shift.value = MasterShiftState(open = false)
            return
        }
        shift.value = s
    }

    // Загрузка смены + перечитывание по changed.
    LaunchedEffect(changed) {
        // Без initial — загрузка сразу; с initial — только при changed>0.
        if (initial == null || changed > 0) {
            // Example: with initial given and changed == 0, no request is made and initial is
            // shown; when changed becomes 1, the effect restarts and loads.
            load()
        }
    }

    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // return@Column leaves only the Column content, so the card is blank while shift is null;
        // the confirmation sheet below is still evaluated.
        val s = shift.value ?: return@Column // ещё грузится
        if (s.open) {
            // ── Смена ВКЛЮЧЕНА — «На смене… Закрыть»
            androidx.compose.foundation.layout.Row(modifier = cardStyle(Modifier), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A clock tile in the done-status colour marks the open state.
                Tile("clock", M.c.statusDone)
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // hhmm gives "—" when the time is missing or cannot be parsed, so this line
                    // still renders.
                    Text(
                        "На смене с ${hhmm(s.openedAt)}",
                        style = mFont(15.5f, FontWeight.SemiBold, M.c.textPrimary),
                    )
                    Text(
                        "Закроется само в ${hhmm(s.closesAt)}",
                        style = mFont(14.5f, color = M.c.textSecondary),
                    )
                }
                // The pill only opens the confirmation sheet; the actual closing starts from the
                // sheet. It is disabled while busy, so the sheet cannot be opened during a
                // request.
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(CircleShape)
                        .background(M.c.statusCancel.copy(alpha = 0.12f))
                        .pressable(enabled = !busy.value) { confirmClose.value = true }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Закрыть", style = mFont(14f, FontWeight.SemiBold, M.c.statusCancel))
                }
            }
        } else {
            // ── Смена ВЫКЛЮЧЕНА — вся карточка тапается
            androidx.compose.foundation.layout.Row(
                modifier = cardStyle(Modifier).clickable(enabled = !busy.value) {
                    // The disabled clickable while busy stops taps from starting further openShift
                    // calls for as long as busy stays true.
                    scope.launch { openShift(busy, shift) }
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Tile("zap", M.c.accent1)
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The label switches to the in-progress wording while busy is true.
                    Text(if (busy.value) "Открываем смену…" else "Открыть смену", style = mFont(15.5f, FontWeight.SemiBold, M.c.textPrimary))
                    Text("Без открытой смены новые заказы автоматически не приходят", style = mFont(14.5f, color = M.c.textSecondary))
                }
                MIcon("chev", 16.dp, M.c.textSecondary.copy(alpha = 0.6f), 2.6f)
            }
        }
    }

    // Placed outside the Column, so the sheet does not depend on which card branch is drawn.
    // onAction hides the sheet before starting closeShift.
    if (confirmClose.value) {
        ActionSheet(
            title = "Закрыть смену? Новые заказы перестанут приходить автоматически.",
            action = "Закрыть смену",
            onAction = {
                confirmClose.value = false
                scope.launch { closeShift(busy, shift) }
            },
            onCancel = { confirmClose.value = false },
        )
    }
}

/** "HH:MM" в ЛОКАЛЬНОМ времени устройства. iso — ISO-8601 с зоной. */
private fun hhmm(iso: String?): String {
    // A missing time shows as a dash.
    if (iso == null) return "—"
    // OffsetDateTime.parse needs an explicit offset; a string without one fails and also gives a
    // dash.
    val d = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return "—"
    // Converts to the device zone: an instant at 09:30+03:00 shows as 11:30 on a device at +05:00.
    val l = d.atZoneSameInstant(ZoneId.systemDefault())
    // Zero-padded, so 9 hours 5 minutes becomes "09:05".
    return "%02d:%02d".format(l.hour, l.minute)
}

/**
 * A 36 dp rounded square filled with the given colour, holding icon g drawn white at 19 dp.
 */
@Composable
private fun Tile(g: String, color: Color) {
    Box(
        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) { MIcon(g, 19.dp, Color.White, 2.2f) }
}

/** Общий стиль карточки смены: отступ 12, радиус 16. */
@Composable
private fun cardStyle(base: Modifier): Modifier = base
    .padding(horizontal = 12.dp)
    .fillMaxWidth()
    .clip(RoundedCornerShape(16.dp))
    .background(M.c.surface)
    .padding(horizontal = 14.dp, vertical = 12.dp)

/**
 * Нижний action-sheet (для «Закрыть смену?»): тап вне = отмена;
 * действие СВЕРХУ, «Отмена» ОТДЕЛЬНОЙ закруглённой кнопкой ВНИЗУ.
 *
 * `action` = красная кнопка действия, `title` = подпись над ней.
 */
@Composable
fun ActionSheet(
    title: String,
    action: String,
    onAction: () -> Unit,
    onCancel: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the full window width. Back and outside
    // dismissals go to onCancel.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A full-size transparent layer turns taps around the sheet into onCancel without a
        // ripple, since indication is null. It also pins the content to the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onCancel),
            contentAlignment = androidx.compose.ui.Alignment.BottomCenter,
        ) {
            // navigationBarsPadding keeps the sheet above the system navigation bar, and widthIn
            // caps it at 500 dp on wide screens.
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(8.dp)
                    .widthIn(max = 500.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Подпись + действие — одним блоком.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (M.c.dark) Color(0xFF2C2C2E) else Color(0xF2F9F9F9)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A small centred caption in the secondary colour sits above the action.
                    Text(title, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), textAlign = TextAlign.Center, style = mFont(13f, FontWeight.SemiBold, M.c.textSecondary))
                    // A hairline divider separates the caption from the action row.
                    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(M.c.separator))
                    // The action row only calls onAction; hiding the sheet is left to the caller,
                    // as ShiftCard does by clearing confirmClose.
                    Box(modifier = Modifier.fillMaxWidth().height(57.dp).clickable(onClick = onAction), contentAlignment = Alignment.Center) { Text(action, style = mFont(20f, color = M.c.statusCancel)) }
                }
                // «Отмена» — отдельная закруглённая кнопка ВНИЗУ.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(57.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (M.c.dark) Color(0xFF2C2C2E) else Color.White)
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) { Text("Отмена", style = mFont(20f, FontWeight.SemiBold, M.c.accent1)) }
                // Even at zero height, this last child gets spacedBy's 8 dp gap, which leaves 8 dp
                // below the Cancel button.
                Spacer(Modifier.height(0.dp))
            }
        }
    }
}
