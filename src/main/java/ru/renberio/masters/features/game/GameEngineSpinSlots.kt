package ru.renberio.masters.features.game

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Барабаны останавливаются поочерёдно с шагом 350 мс: не раньше 450 мс от начала
// вращения и не раньше 150 мс после ответа сервера.
internal suspend fun GameEngine.spinSlotsRound(stake: Int, previous: Int, started: Long) {
    val result = try {
        GameApi.slots(stake)
    } catch (error: Throwable) {
        spinningReels = emptySet()
        slotMessage = "Готов к выезду! Жми «Играть»"
        fail(error, previous)
        return
    }
    // Индексы вне списка символов заменяются последним символом.
    val finals = result.reels.take(3).map { JackpotData.symbols.getOrElse(it.toInt()) { JackpotData.symbols.last() } }
    val spent = System.currentTimeMillis() - started
    finals.indices.forEach { index ->
        scope.launch {
            // With spent = 200 ms, reel 0 waits max(150, 250) = 250 ms and reel 1 waits max(500,
            // 600) = 600 ms.
            delay(maxOf(150L + index * 350L, 450L + index * 350L - spent))
            spinningReels = spinningReels - index
            reels[index] = Reel(JackpotData.randomSymbol(), finals[index], JackpotData.randomSymbol())
            play(GameEngine.Sound.ReelStop)
            // Only the last reel finishes the round, since its delay is always the longest.
            if (index == finals.lastIndex) finishSlots(result, finals)
        }
    }
}
