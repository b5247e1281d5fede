package ru.renberio.masters.features.game

import ru.renberio.masters.core.api.ApiError
import java.util.concurrent.CancellationException

internal suspend fun GameEngine.claimStory(item: StoryItem, channel: Int, story: Int) {
    try {
        val result = StoriesApi.claim(item.id)
        if (result.coins != null) applyCoins(result.coins) else loadWallet()
        play(GameEngine.Sound.Win)
        showToast("+${result.reward} МК зачислено!", "🎁")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // отказ сервера (4xx) считается уже полученным бонусом; сбой сети или сервера — нет, бонус можно забрать снова
        if (e !is ApiError || e.status >= 500) { showToast(GameApi.message(e), "⚠️"); return }
        showToast("Бонус уже получен", "ℹ️")
    }
    // Marked claimed after success or the server's refusal, if valid() still accepts the indices.
    if (valid(channel, story)) updateStory(channel, story) { it.copy(claimed = true) }
}
