/*
 * Renders one day's orders as a single rounded card, wrapping each order in a swipeable row whose
 * actions come from swipeActions and drawing thin separators only between neighbouring rows. The
 * same busyId state goes to both swipeActions and OrderRow, which shows the row for that order
 * half-transparent.
 */
package ru.renberio.masters.features.orders

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.renberio.masters.core.ui.design.M

/**
 * Карточка дня в LazyColumn: строки заявок со свайп-действиями и разделители между ними.
 */
@Composable
fun DayGroupItem(
    group: DayGroup,
    blocked: Boolean,
    ctx: Context,
    scope: CoroutineScope,
    busyId: MutableState<Int?>,
    closing: MutableState<OrderDetailViewModel?>,
    onOpen: (Int) -> Unit,
) {
    // Clip comes before background, so the surface colour is painted only inside the rounded
    // corners.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(M.c.surface),
    ) {
        // For a group of three orders, i runs from 0 to 2, so separators follow rows 0 and 1 only;
        // an empty group draws an empty card.
        group.orders.forEachIndexed { i, order ->
            val actions = swipeActions(blocked, ctx, scope, busyId, closing, order)
            SwipeRow(actions, order.id) {
                OrderRow(order, onOpen, busyId)
            }
            // Разделитель между строками, кроме последней
            if (i < group.orders.size - 1) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 68.dp)
                        .height(0.5.dp)
                        .background(M.c.separator),
                )
            }
        }
    }
}
