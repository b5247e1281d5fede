/*
 * Collector that rereads shift state via load(...) for each event; emit suspends until loading
 * returns, so events are handled one at a time.
 */
package ru.renberio.masters.features.home

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * На каждое событие перечитывает статус смены через load(...).
 */
internal class ShiftLoadCollector<T>(
  private val ctx: Context,
  private val state: MutableState<MasterShiftState>,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    load(ctx = ctx, state = state)
  }
}
