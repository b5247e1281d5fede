/*
 * Keeps the commission block as observable Compose state, which BalanceGate.load and
 * BalanceGate.apply copy from the profile.
 */
package ru.renberio.masters.core.state

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ru.renberio.masters.core.model.CommissionBlock

object CommissionState {
    /**
     * Starts null, and the setter is public.
     */
    var block by mutableStateOf<CommissionBlock?>(null)
}
