/*
 * Sets the refreshing flag, suspends while MasterContext.refreshOrders runs, then clears the flag,
 * so the pull indicator stays visible for the whole call.
 */
package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState
import ru.renberio.masters.core.state.MasterContext

/**
 * Тянет свежие заявки и гасит pull-индикатор.
 */
suspend fun refreshOrdersWithIndicator(refreshing: MutableState<Boolean>) {
    refreshing.value = true
    MasterContext.refreshOrders()
    refreshing.value = false
}
