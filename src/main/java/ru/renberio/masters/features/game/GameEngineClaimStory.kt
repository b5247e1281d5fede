package ru.renberio.masters.features.game

import java.util.concurrent.CancellationException

internal suspend fun GameEngine.claimStory(item: StoryItem, channel: Int, story: Int) {
    try {
        val result = StoriesApi.claim(item.id)
        if (result.coins != null) applyCoins(result.coins) else loadWallet()
        play(GameEngine.Sound.Win)
        showToast("+${result.reward} МК зачислено!", "🎁")
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // любая ошибка считается уже полученным бонусом
        showToast("Бонус уже получен", "ℹ️")
    }
    // Marked claimed after success or any other failure, if valid() still accepts the indices.
    if (valid(channel, story)) updateStory(channel, story) { it.copy(claimed = true) }
}
