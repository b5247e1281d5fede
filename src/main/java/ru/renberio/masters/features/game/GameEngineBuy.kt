/*
 * Buys a shop item on the server and applies the returned purchases and coins before playing the
 * sound and showing a toast.
 */
package ru.renberio.masters.features.game

internal suspend fun GameEngine.buy(item: JackpotData.ShopItem, previous: Int) {
    try {
        val result = GameApi.buyShop(item.id)
        wallet = wallet?.copy(bought = result.bought)
        applyCoins(result.coins)
        play(GameEngine.Sound.Register)
        showToast("Куплено: ${item.name}!", item.icon)
    } catch (e: Throwable) {
        fail(e, previous)
    } finally {
        // Cleared on failure as well as success.
        shopBusy = false
    }
}
