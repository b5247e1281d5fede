/*
 * Suspend block that hands the shift card's context, permission launcher, busy flag, permission
 * slot and state to open(...), ignoring the scope it is invoked with. The launcher requests
 * several permissions at once and returns a grant map keyed by permission name. permissionWaiter
 * is a shared slot holding either a CompletableDeferred<Boolean> or null, and it is passed as the
 * MutableState itself, so anything open(...) writes there stays visible to whoever holds it.
 */
package ru.renberio.masters.features.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Запускает open(...) с состоянием карточки смены.
 */
internal class ShiftOpenRunner(
  private val ctx: Context,
  private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val busy: MutableState<Boolean>,
  private val permissionWaiter: MutableState<CompletableDeferred<Boolean>?>,
  private val state: MutableState<MasterShiftState>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    open(
      ctx = ctx,
      permissionLauncher = permissionLauncher,
      busy = busy,
      permissionWaiter = permissionWaiter,
      state = state,
    )
  }
}
