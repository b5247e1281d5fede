/*
 * Lets the user mark days off in one week and send them for approval. All state lives in
 * ScheduleViewModel: the screen reads weekDates, selected, status, isLoading, isSaving and
 * errorMessage, and calls load, toggle and submit. While loading it shows only a spinner;
 * otherwise it shows one card of day chips with a count and status pill, then an optional error,
 * the submit button and a footer hint. When autoload is true, load runs once on entry and the
 * schedule badge is refreshed when the screen leaves composition.
 */
package ru.renberio.masters.features.schedule

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.SectionFoot
import ru.renberio.masters.core.ui.design.SoftPill
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.profile.MSpinner
import ru.renberio.masters.features.profile.PushNavBar
import ru.renberio.masters.ui.shell.TabBarInset

/**
 * Matched to weekDates by position, so the first date gets the first label; a position past seven
 * gets an empty label through getOrElse.
 */
private val dayLabels = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/**
 * Any status other than these three, including null, yields null, and the caller then shows no
 * pill.
 */
private fun statusLabel(status: String?): String? = when (status) {
    "PENDING" -> "На согласовании"
    "APPROVED" -> "Одобрено"
    "REJECTED" -> "Отклонено"
    else -> null
}

/**
 * Composable because it reads theme colors from M.c; PENDING never reaches it from the screen,
 * which uses its own tint for that status.
 */
@Composable
private fun statusColor(status: String?): Color {
    val c = M.c
    return when (status) {
        "APPROVED" -> c.statusDone
        "REJECTED" -> c.statusCancel
        else -> c.accent1
    }
}

/**
 * «Мой график»: отметить дни, когда не работаешь, → заявка на согласование.
 * [viewModel] создаётся по умолчанию, но его можно передать снаружи.
 * [autoload] = false отключает загрузку при входе и обновление бейджа при уходе с экрана.
 */
@Composable
fun ScheduleScreen(onBack: () -> Unit, viewModel: ScheduleViewModel = viewModel(), autoload: Boolean = true) {
    val c = M.c
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so load runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { if (autoload) viewModel.load() }
    // По уходу с экрана — обновить бейдж графика.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            // Uses viewModelScope because the composition scope from rememberCoroutineScope is
            // cancelled on dispose and would stop the refresh.
            if (autoload) viewModel.viewModelScope.launch { ScheduleFeature.refreshBadge() }
        }
    }

    val week = viewModel.weekDates
    // ScheduleDates.date can return null; if either end is null or the week is empty, weekRange is
    // empty and the subtitle reads just "Неделя ".
    val first = week.firstOrNull()?.let { ScheduleDates.date(it) }
    val last = week.lastOrNull()?.let { ScheduleDates.date(it) }
    // Example: a week from the 29th of one month to the 4th of the next gives "29–4" followed by
    // the later month's name.
    val weekRange = if (first != null && last != null) {
        // диапазон через тире: «11–17 июня». Месяц — по последнему дню (покрывает перелом месяца).
        "${first.dayOfMonth}–${last.dayOfMonth} ${last.format(DateTimeFormatter.ofPattern("MMMM", Locale("ru", "RU")))}"
    } else ""

    Column(Modifier.fillMaxSize().background(c.bgBase)) {
        PushNavBar(title = "Мой график", subtitle = "Неделя $weekRange", onBack = onBack)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 30.dp + TabBarInset),
        ) {
            // While loading, the card, error text and button are all hidden.
            if (viewModel.isLoading) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) { MSpinner() }
            } else {
                // Одна карточка: описание → 7 дней → «Выходных: N» и статус.
                Column(
                    Modifier.padding(horizontal = 12.dp).padding(top = 4.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp)).background(c.surface)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Отметьте дни, когда не работаете. Решение примет администратор или ваш менеджер.",
                        style = mFont(13f, color = c.textSecondary),
                    )
                    // 7 равных ячеек в ряд (weight), без прокрутки.
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                        // Chips are keyed by the ISO string, and the same string is used for the
                        // selected check and for toggle.
                        week.forEachIndexed { i, iso ->
                            DayChip(
                                isoDate = iso, label = dayLabels.getOrElse(i) { "" },
                                selected = viewModel.selected.contains(iso),
                                modifier = Modifier.weight(1f),
                                onClick = { viewModel.toggle(iso) },
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The count is the size of the whole selected collection, not a count of
                        // the chips shown.
                        Text("Выходных: ${viewModel.selected.size}", style = mFont(13f, color = c.textSecondary))
                        Spacer(Modifier.weight(1f))
                        // The pill is shown only when statusLabel recognizes the status; PENDING
                        // gets a fixed hex tint and the others use statusColor.
                        statusLabel(viewModel.status)?.let { label ->
                            val tint = if (viewModel.status == "PENDING") hex(0xFF9500) else statusColor(viewModel.status)
                            SoftPill(text = label, color = tint)
                        }
                    }
                }

                // Shown under the card whenever the view model holds an error, whether from
                // loading or from an earlier submit.
                viewModel.errorMessage?.let {
                    Text(it, style = mFont(13f, color = c.statusCancel), modifier = Modifier.padding(horizontal = 28.dp).padding(top = 8.dp))
                }

                BigButton(
                    text = when {
                        viewModel.isSaving -> "Отправка…"
                        // A null status means nothing has been sent yet; any known or unknown
                        // status switches the label to resend.
                        viewModel.status == null -> "Отправить на согласование"
                        else -> "Отправить заново"
                    },
                    enabled = !viewModel.isSaving,
                    modifier = Modifier.padding(horizontal = 12.dp).padding(top = 10.dp),
                ) {
                    // The toast runs only after submit returns, and only if errorMessage is still
                    // null then; leaving the screen cancels this coroutine with the composition
                    // scope.
                    scope.launch {
                        viewModel.submit()
                        if (viewModel.errorMessage == null) MasterToast.show("График отправлен на согласование")
                    }
                }

                // Нижняя подсказка.
                SectionFoot("В одобренные выходные вам не назначат заказ.")
            }
        }
    }
}

@Composable
private fun DayChip(isoDate: String, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = M.c
    // An unparsable date shows day number 0 instead of failing.
    val date = ScheduleDates.date(isoDate)
    val dayNum = date?.dayOfMonth ?: 0
    // Fades over 200 ms between the field color and the cancel color as selection changes.
    val bg by animateColorAsState(
        targetValue = if (selected) c.statusCancel else c.field,
        animationSpec = androidx.compose.animation.core.tween(200),
        label = "chip",
    )
    // The width comes from the caller's weight modifier, so the seven chips share the row equally;
    // the height is fixed at 44 dp.
    Column(
        modifier
            .pressable(scaleDown = 0.95f, haptic = true, onClick = onClick)
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .semantics {
                // Screen readers hear the weekday label and day number, and the selected flag is
                // exposed as semantics state.
                contentDescription = "$label $dayNum"
                this.selected = selected
            },
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            style = mFont(11f, weight = FontWeight.SemiBold, color = if (selected) Color.White.copy(alpha = 0.85f) else c.textSecondary),
        )
        // The "tnum" feature uses tabular figures, so one- and two-digit day numbers take equal
        // width per digit across chips.
        Text(
            dayNum.toString(),
            style = mFont(15f, weight = FontWeight.SemiBold, color = if (selected) Color.White else c.textPrimary)
                .copy(fontFeatureSettings = "tnum"),
        )
    }
}
