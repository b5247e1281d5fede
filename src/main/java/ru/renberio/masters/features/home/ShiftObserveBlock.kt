/*
 * Suspend block that runs one load(...) of shift status into the given state; the passed scope is
 * ignored.
 */
package ru.renberio.masters.features.home

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShiftObserveBlock(
  private val ctx: Context,
  private val state: MutableState<MasterShiftState>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    load(ctx = ctx, state = state)
  }
}
