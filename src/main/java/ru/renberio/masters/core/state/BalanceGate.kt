package ru.renberio.masters.core.state

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ru.renberio.masters.core.model.CommissionBlock
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.model.ProfileService

/**
 * Гейт по балансу/комиссии на основе профиля мастера:
 *   - state — 3-стейтный (см. [State]); [isBlocked] — удобный read-only для
 *     простых потребителей (всегда false в Loading/Failed — fail-open);
 *   - [locked] — заблокирована ли вкладка балансом или комиссией.
 */
object BalanceGate {

    sealed interface State {
        data object Loading : State
        data class Loaded(val isBlocked: Boolean) : State
        data class Failed(val message: String) : State
    }

    /**
     * Starts as Loading, so isBlocked is false until the first load or apply.
     */
    var state by mutableStateOf<State>(State.Loading)
        private set

    /** Комиссионная блокировка гейтит саму маршрутизацию */
    var commission by mutableStateOf<CommissionBlock?>(null)
        private set

    suspend fun load() {
        // Set before fetching, so a reload drops the previous balance block and isBlocked stays
        // false until the fetch ends.
        state = State.Loading
        state = try {
            val profile = ProfileService.fetchProfile()
            // Written only on success: after a failed load the previous commission block remains
            // and still locks tabs.
            commission = profile.commissionBlock
            // То же состояние дублируется в CommissionState
            CommissionState.block = profile.commissionBlock
            MasterContext.applyProfile(profile)
            State.Loaded(profile.isBlockedByBalance)
        } catch (e: Exception) {
            // Fail-open: в Failed isBlocked остаётся false
            State.Failed("Не удалось загрузить профиль")
        }
    }

    /** Точечный апдейт из свежего профиля */
    fun apply(profile: MasterProfile) {
        if (commission != profile.commissionBlock) commission = profile.commissionBlock
        if (CommissionState.block != profile.commissionBlock) {
            CommissionState.block = profile.commissionBlock
        }
        val current = state
        // Loading and Failed are always replaced, so a fresh profile recovers from a failed load.
        if (current !is State.Loaded || current.isBlocked != profile.isBlockedByBalance) {
            state = State.Loaded(profile.isBlockedByBalance)
        }
    }

    val isBlocked: Boolean
        get() = (state as? State.Loaded)?.isBlocked == true

    fun locked(tab: Tab): Boolean =
        (isBlocked && !tab.allowedWhenBalanceBlocked) ||
            (commission != null && !tab.allowedWhenCommissionBlocked)
}
