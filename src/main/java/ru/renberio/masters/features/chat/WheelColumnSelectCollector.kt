package ru.renberio.masters.features.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Flow<Pair> collect for a wheel column — once scrolling has stopped, selects the value
 *  at the first visible item index. */
internal class WheelColumnSelectCollector<T>(
    private val state: LazyListState,
    private val values: List<Int>,
    private val onSelect: (Int) -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // Emissions arriving mid-scroll are ignored, so selection updates only once scrolling has
        // settled.
        if (!state.isScrollInProgress) {
            // An out-of-range index, e.g. on an empty list, selects nothing instead of throwing.
            values.getOrNull(state.firstVisibleItemIndex)?.let(onSelect)
        }
    }
}
