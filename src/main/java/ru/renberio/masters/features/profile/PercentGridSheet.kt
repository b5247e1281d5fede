/*
 * Draws the percent-grid sheet for a master profile: the rounded current percent, optional extra
 * info, the 30-day average check with a thin bar and a hint line, the grid steps with the current
 * one highlighted, and per-direction percents. Every section reads the nullable profile through
 * safe calls, so a null profile leaves only the header and the "percent not set" line. fill is a
 * pure helper that turns an AvgCheck into a 0–1 share, measured against the lower bound of the
 * highest step.
 */
package ru.renberio.masters.features.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.renberio.masters.core.model.AvgCheck
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.mFont

/** Доля полосы: средний чек относительно начала верхней ступени сетки (0…1). */
internal fun fill(info: AvgCheck): Float {
    // The highest step start is the largest `from` among the steps. For an empty step list
    // maxOfOrNull yields null, so top falls back to 0.
    val top = info.steps.maxOfOrNull { it.from } ?: 0
    // A top of zero or below returns 0 rather than dividing by it. Example: average 15000 over top
    // 20000 gives 0.75, and average 25000 gives 1.25, which is clamped to 1.
    return if (top <= 0) 0f else (info.average.toFloat() / top).coerceIn(0f, 1f)
}

/** Лист «Процентная сетка»: текущий процент, средний чек за 30 дней и ступени сетки. */
@Composable
internal fun PercentGridSheet(profile: MasterProfile?, dismiss: () -> Unit) {
    val c = M.c
    val green = c.statusDone
    // One currency read serves both money lines of this sheet, so they always agree.
    val currency = MasterContext.currency
    // The header is emitted before the scrolling column, not inside it, so it is not part of the
    // scrolled content.
    SheetHeader("Процентная сетка", onCancel = dismiss)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        // Null anywhere in the chain leads to the "not set" text. Otherwise the value is rounded
        // to the nearest integer, with ties going up, so 12.5 shows as 13.
        val percent = profile?.currentPercent?.value?.roundToInt()
        Text(
            percent?.let { "Ваш процент: $it%" } ?: "Процент не задан",
            Modifier.padding(top = 8.dp),
            style = mFont(22f, FontWeight.Bold, c.textPrimary),
        )
        // Extra info is shown as given, under the percent, and only when present.
        profile?.extendInfo?.let { Text(it, Modifier.padding(top = 4.dp), style = mFont(14f, color = c.textSecondary)) }
        // Without avgCheck, the whole average block and the step list are skipped. The
        // per-direction section below does not depend on it.
        profile?.avgCheck?.let { avg ->
            SheetLabel("Средний чек за 30 дней")
            Column(Modifier.sheetGroup().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(MasterMoney.format(avg.average.toDouble(), currency), style = mFont(20f, FontWeight.SemiBold, c.textPrimary))
                // The bar is full width and 8dp tall. PercentGridSheetBarContent returns a content
                // lambda that is called here with the BoxWithConstraints scope as its receiver, so
                // it can read the measured width.
                BoxWithConstraints(Modifier.fillMaxWidth().height(8.dp)) { PercentGridSheetBarContent(c, avg, green)(this) }
                Text(
                    when {
                        avg.fewOrders -> "Мало заказов для расчёта — действует базовый процент"
                        // Both nextPercent and need must be non-null to show the remaining amount.
                        // If either is missing, the text falls through to the top-step message.
                        avg.nextPercent != null && avg.need != null ->
                            "До ${avg.nextPercent}% осталось ${MasterMoney.format(avg.need.toDouble(), currency)}"
                        else -> "Максимальная ступень"
                    },
                    style = mFont(13f, color = c.textSecondary),
                )
            }
            // The "Steps" label and group are emitted only when there is at least one step.
            if (avg.steps.isNotEmpty()) {
                SheetLabel("Ступени")
                Column(Modifier.sheetGroup()) {
                    // A row is current when its index equals currentStep. A currentStep that
                    // matches no index highlights no row.
                    avg.steps.forEachIndexed { i, step ->
                        val current = i == avg.currentStep
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A step with no upper bound is open-ended and reads as "от from".
                            // Otherwise it shows as "from – to".
                            Text(
                                step.to?.let { "${step.from} – $it" } ?: "от ${step.from}",
                                Modifier.weight(1f),
                                style = mFont(16f, color = c.textPrimary),
                            )
                            // Only the current row's percent is bold and green. The other rows use
                            // the secondary colour.
                            Text(
                                "${step.percent}%",
                                style = mFont(16f, if (current) FontWeight.Bold else FontWeight.Normal, if (current) green else c.textSecondary),
                            )
                        }
                    }
                }
            }
        }
        // The per-direction list appears only for two or more grids. With zero or one grid, or a
        // null list, it is skipped.
        profile?.percentGridsInfo?.grids?.takeIf { it.size > 1 }?.let { grids ->
            SheetLabel("По направлениям")
            Column(Modifier.sheetGroup()) {
                grids.forEach { g ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp)) {
                        // An empty label falls back to the grid key.
                        Text(g.label.ifEmpty { g.key }, Modifier.weight(1f), style = mFont(16f, color = c.textPrimary))
                        // A grid without a percent shows a dash.
                        Text(g.percent?.let { "$it%" } ?: "—", style = mFont(16f, color = c.textSecondary))
                    }
                }
            }
        }
    }
}
