/*
 * Starts onSite in a new coroutine of the receiver scope and returns at once.
 */
package ru.renberio.masters.features.orders

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.Order

internal fun CoroutineScope.launchOnSite(o: Order, busyId: MutableState<Int?>) {
    launch { onSite(busyId, o) }
}
