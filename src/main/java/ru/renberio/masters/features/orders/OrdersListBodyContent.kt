/*
 * Shows the orders list body in one of three states: a centred spinner until loading finishes, an
 * icon and message when there are no day groups, or a lazy list. In the list, each day group adds
 * a header item and one item holding all its rows. Blocked flag, context, coroutine scope, shared
 * busy-id and closing state and the open callback are only passed through to DayGroupItem.
 */
package ru.renberio.masters.features.orders

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.ui.shell.TabBarInset

@Composable
internal fun BoxScope.OrdersListBodyContent(
    loaded: Boolean,
    groups: List<DayGroup>,
    ctx: Context,
    blocked: Boolean,
    scope: CoroutineScope,
    onOpen: (Int) -> Unit,
    busyId: MutableState<Int?>,
    closing: MutableState<OrderDetailViewModel?>,
) {
    // Branches are checked in order, so the spinner stays while not loaded even if groups already
    // has entries.
    when {
        !loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IosSpinner() }
        // The bottom TabBarInset padding lifts the centred content so it sits above the tab bar.
        groups.isEmpty() -> Column(
            Modifier
                .fillMaxSize()
                .padding(bottom = TabBarInset),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MIcon("inbox", 50.dp, M.c.textSecondary.copy(alpha = 0.6f), 1.3f)
            Text("Заказов пока нет", style = mFont(15f, color = M.c.textSecondary))
        }
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = TabBarInset + 24.dp),
        ) {
            // Both keys are built from the title, so titles must differ between groups; a lazy
            // list rejects duplicate keys.
            groups.forEachIndexed { gi, group ->
                item(key = "h-${group.title}") {
                    DayHeader(
                        title = group.title,
                        count = group.orders.size,
                        tone = when {
                            // Tone depends only on position: with three groups, the first is Dark,
                            // the second Accent and the third Grey.
                            gi == 0 -> DayTone.Dark
                            gi == 1 -> DayTone.Accent
                            else -> DayTone.Grey
                        },
                    )
                }
                item(key = "g-${group.title}") {
                    // A whole day's rows form one lazy item, so they are composed together rather
                    // than one row at a time. Closing puts a view model for the order into closing.
                    DayGroupItem(group, blocked, ctx, scope, busyId, closing, onOpen)
                }
            }
        }
    }
}
