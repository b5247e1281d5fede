package ru.renberio.masters.features.orders

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.state.MasterContext

/**
 * Строка заявки: пока над заявкой идёт действие, строка полупрозрачна; onOpen ведёт в деталь.
 */
@Composable
fun OrderRow(order: Order, onOpen: (Int) -> Unit, busyId: MutableState<Int?>) {
    // Percent and currency are read from MasterContext on every recomposition, not passed in.
    val percent = MasterContext.percent
    val currency = MasterContext.currency
    // Занятая строка показывается полупрозрачной
    MasterOrderRow(
        order,
        percent,
        currency,
        Modifier
            .alpha(if (busyId.value == order.id) 0.5f else 1f)
            .clickable {
                // Rows stay clickable while busy; busyId changes only their opacity.
                onOpen(order.id)
            },
    )
}
