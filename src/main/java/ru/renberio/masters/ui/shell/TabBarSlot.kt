/*
 * Renders the floating tab bar in an animated slot and routes taps through mainTabsSelect with the
 * shared selected and visited states.
 */
package ru.renberio.masters.ui.shell

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.renberio.masters.core.state.Tab

/** Content of the animated slot that shows the floating tab bar above the
 *  navigation bar. */
class TabBarSlot(
    private val selected: MutableState<Tab>,
    private val scope: CoroutineScope,
    private val visited: MutableState<Set<Tab>>,
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // Reading selected.value here makes this composable recompose when the tab changes.
        val current = selected.value
        // The lambda is remembered, so onSelect stays the same instance across recompositions
        // while selected and scope are unchanged.
        val select = remember(selected, scope) { { t: Tab -> mainTabsSelect(scope, selected, visited, t) } }
        FloatingTabBar(
            selected = current,
            onSelect = select,
            modifier = Modifier.navigationBarsPadding().padding(bottom = 4.dp),
        )
    }
}
