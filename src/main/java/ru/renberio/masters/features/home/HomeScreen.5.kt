package ru.renberio.masters.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import ru.renberio.masters.core.model.MasterMoney
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.SectionLabel
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

// Карточка недели: доход, изменение к прошлой неделе, место в рейтинге,
// столбчатый график по дням и статистика заказов.
@Composable
private fun WeekCard(dto: WeekStatsDTO) {
    val c = M.c
    // The floor of 1.0 covers an empty list and an all-zero week, so the bar heights never divide
    // by zero. For example, a peak of 2500 gives a full 64 dp bar for the best day.
    val peak = max(1.0, dto.days.maxOrNull() ?: 1.0)
    // Изменение дохода в процентах; null, если на прошлой неделе дохода не было.
    val delta: Int? = if (dto.incomePrev > 0.0) {
        ((dto.income - dto.incomePrev) / dto.incomePrev * 100).roundToInt()
    } else {
        null
    }
    val dayNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

    Column {
        SectionLabel("Эффективность недели")
        // A tap anywhere on the card requests the Analytics tab.
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .pressable { PendingNavigation.requestNavigation(Tab.Analytics) }
                .clip(RoundedCornerShape(16.dp))
                .background(c.surface)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconTile("pulse", c.statusDiag)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    Text(
                        MasterMoney.format(dto.income, dto.currency) + " за неделю",
                        style = mFont(16f, FontWeight.Bold, c.textPrimary),
                    )
                    // As an example, income 1200 against 1000 shows "↑ 20%" and 900 against 1000
                    // shows "↓ 10%". A zero change gets no arrow and the done colour.
                    if (delta != null) {
                        val arrow = if (delta > 0) "↑" else if (delta < 0) "↓" else ""
                        Text(
                            arrow + " " + abs(delta) + "% к прошлой неделе",
                            style = mFont(
                                13.5f,
                                FontWeight.SemiBold,
                                if (delta < 0) c.statusCancel else c.statusDone,
                            ),
                        )
                    } else {
                        Text(
                            "на прошлой неделе дохода не было",
                            style = mFont(13.5f, color = c.textSecondary),
                        )
                    }
                }
                val place = dto.place
                val placeOf = dto.placeOf
                // The rank badge needs both numbers and at least two places, so a ranking of one
                // is never shown.
                if (place != null && placeOf != null && placeOf > 1) {
                    Spacer(Modifier.width(4.dp))
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(c.statusDiag.copy(alpha = 0.14f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "$place место",
                            style = mFont(12.5f, FontWeight.ExtraBold, c.statusDiag),
                        )
                        // City is optional; without it the line reads just "из N".
                        val cityPart = dto.city?.let { " в $it" } ?: ""
                        Text(
                            "из $placeOf$cityPart",
                            style = mFont(11f, FontWeight.SemiBold, c.statusDiag),
                        )
                    }
                }
            }

            // Столбцы по дням: сегодня — акцент, будущие дни — фон поля, прошедшие — приглушённый акцент.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This always draws seven bars whatever the size of days. Missing entries count as
                // 0.0 and extra ones are ignored. It must stay in step with the label loop below
                // so bars and day names line up.
                for (i in 0 until 7) {
                    val value = dto.days.getOrElse(i) { 0.0 }
                    // If todayIndex falls outside 0..6, no bar is highlighted. With -1 every bar
                    // gets the future colour; with 7 or more every bar gets the past colour.
                    val barColor = when {
                        i == dto.todayIndex -> c.accent1
                        i > dto.todayIndex -> c.field
                        else -> c.accent1.copy(alpha = 0.3f)
                    }
                    // Height is 64 × value / peak with a 4 dp minimum, so empty or negative days
                    // still show a stub. For example, 1250 against a peak of 2500 gives 32 dp.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(max(4.0, 64 * (value / peak)).toFloat().dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(barColor)
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Today's label uses the same index test as the bars, so the highlighted name sits
                // under the accented bar.
                for (i in 0 until 7) {
                    val isToday = i == dto.todayIndex
                    Text(
                        dayNames[i],
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = mFont(
                            11.5f,
                            if (isToday) FontWeight.Bold else FontWeight.Normal,
                            if (isToday) c.accent1 else c.textSecondary,
                        ),
                    )
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(c.separator)
            )

            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    buildAnnotatedString {
                        append("Заказов: ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(dto.orders.toString())
                        }
                        append(" · отказов: ")
                        // Refusals turn the cancel colour only when there is at least one.
                        withStyle(
                            SpanStyle(
                                color = if (dto.refusals > 0) c.statusCancel else c.textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                        ) {
                            append(dto.refusals.toString())
                        }
                    },
                    style = mFont(13f, color = c.textSecondary),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    buildAnnotatedString {
                        append("Средний чек: ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(MasterMoney.format(dto.average, dto.currency))
                        }
                    },
                    style = mFont(13f, color = c.textSecondary),
                )
            }
        }
    }
}
