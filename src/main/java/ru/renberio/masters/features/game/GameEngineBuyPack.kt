/*
 * Buys a coin pack, applies the returned wallet and any balance, then plays a sound, shows a toast
 * and calls onDone only on success.
 */
package ru.renberio.masters.features.game

/** Покупка пакета МК. */
internal suspend fun GameEngine.buyPack(
    pack: GamePack,
    previous: Int,
    onDone: () -> Unit,
) {
    try {
        val result = GameApi.buyPack(pack.id)
        applyWallet(result)
        // A null balance leaves masterBalance unchanged.
        result.balance?.let { masterBalance = it }
        play(GameEngine.Sound.Register)
        showToast("+${JackpotData.grouped(pack.coins)} МК зачислено", "🪙")
        onDone()
    } catch (e: Throwable) {
        fail(e, previous)
    } finally {
        packBusy = false
    }
}
