package ru.renberio.masters.ui.shell

import ru.renberio.masters.core.state.BalanceGate

/** Loads the balance gate state. */
suspend fun loadBalanceGate() {
    BalanceGate.load()
}
