package ru.renberio.masters.features.home

import android.content.Context

import androidx.compose.runtime.Composable

import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.features.game.GameApi

/**
 * Точки стыков Главного: деталка заказа, экран ключей и баланс монет подключаются извне;
 * запасные переходы во вкладки Заказы/Профиль — через PendingNavigation.
 */
object HomeLinks {
    /**
     * Stays null until set from outside; callers then use openOrderFallback.
     */
    var orderDetail: (@Composable (orderId: Int, onBack: () -> Unit) -> Unit)? = null
    var keysScreen: (@Composable (onBack: () -> Unit) -> Unit)? = null
    /** Баланс монет мастера; по умолчанию — кэшированное значение из GameApi. */
    var masterCoins: (Context) -> Int? =
        { ctx -> GameApi.cachedCoins(ctx) }

    /**
     * Switches to the Orders tab only; the specific order is not opened.
     */
    fun openOrderFallback() { PendingNavigation.requestNavigation(Tab.Orders) }
    fun openKeysFallback() { PendingNavigation.requestNavigation(Tab.Profile) }
}
