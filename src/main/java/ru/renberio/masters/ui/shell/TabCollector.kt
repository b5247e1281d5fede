/*
 * Applies each tab emitted by a flow through mainTabsSelect, the same path the tab bar's taps
 * take, updating selected and visited state.
 */
package ru.renberio.masters.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ru.renberio.masters.core.state.Tab

class TabCollector(
    private val scope: CoroutineScope,
    private val selected: MutableState<Tab>,
    private val visited: MutableState<Set<Tab>>,
) : FlowCollector<Tab> {
    override suspend fun emit(value: Tab) { mainTabsSelect(scope, selected, visited, value) }
}
