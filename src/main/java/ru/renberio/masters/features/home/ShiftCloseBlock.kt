/*
 * Suspend block that runs close(...) on the shift card's busy flag and state, ignoring the scope.
 */
package ru.renberio.masters.features.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShiftCloseBlock(
  private val busy: MutableState<Boolean>,
  private val state: MutableState<MasterShiftState>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    close(busy = busy, state = state)
  }
}
