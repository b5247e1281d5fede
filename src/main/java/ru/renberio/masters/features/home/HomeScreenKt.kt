package ru.renberio.masters.features.home

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.renberio.masters.features.game.GameApi

// Each request runs on its own; a failed one leaves its state unchanged.
internal suspend fun loadExtras(
    statsState: MutableState<WeekStatsDTO>,
    stockState: MutableState<Int>,
    context: Context,
    coinsState: MutableState<Int>,
    roomState: MutableState<HomeChatRoom>
) {
    runCatching { WeekStatsAPI.load() }.getOrNull()?.let { statsState.value = it }
    // Counts products, not units: two of three products in stock gives 2.
    runCatching { KeyShopAPI.catalog() }.getOrNull()?.let { cat ->
        stockState.value = cat.products.count { it.inStock }
    }
    runCatching { GameApi.wallet() }.getOrNull()?.let { wallet ->
        coinsState.value = wallet.coins
        // Not inside runCatching, so if remember throws, the room request below never runs.
        GameApi.remember(context, wallet.coins)
    }
    runCatching { HomeChatAPI.dispatchRoom() }.getOrNull()?.let { room ->
        roomState.value = room
    }
}
