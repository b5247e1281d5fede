/*
 * Opens a scratch door on the server, adds the revealed door and option to the opened map, and
 * updates the remaining count and the coins.
 */
package ru.renberio.masters.features.game

import kotlinx.coroutines.delay

// ── Скретч: открыть дверь ────────────────────────────────────────────

internal suspend fun GameEngine.openDoor(index: Int, previous: Int) {
    try {
        val result = GameApi.openScratch(index)
        scratchOpened = scratchOpened + (result.door to result.option)
        scratchLeft = result.left
        // When all is null, the previous scratchAll stays.
        result.all?.let { scratchAll = it.intKeys() }
        applyCoins(result.coins)
        if (result.value > 0) {
            // короткая пауза перед звуком выигрыша
            delay(220)
            play(GameEngine.Sound.Win)
        }
        // Once no doors remain, the wallet is refreshed too.
        if (result.left <= 0) refreshWallet()
    } catch (e: Throwable) {
        fail(e, previous)
    } finally {
        scratchBusy = false
    }
}
