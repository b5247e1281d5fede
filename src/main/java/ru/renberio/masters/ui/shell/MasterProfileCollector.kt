/*
 * Forwards each non-null profile emitted by a flow into BalanceGate; null emissions are ignored.
 */
package ru.renberio.masters.ui.shell

import kotlinx.coroutines.flow.FlowCollector
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.state.BalanceGate

object MasterProfileCollector : FlowCollector<MasterProfile?> {
    override suspend fun emit(value: MasterProfile?) {
        if (value != null) BalanceGate.apply(value)
    }
}
