package ru.renberio.masters.core.state

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object PendingNavigation {
    // Буфер, чтобы запросы ждали коллектора (холодный старт из пуша) и не терялись, пока он занят
    private val channel = Channel<Tab>(capacity = 4)
    val requests: Flow<Tab> = channel.receiveAsFlow()

    /** story_id, переданный в data-пуше "story" */
    var pendingStoryId by mutableStateOf<Int?>(null)

    /** Запросить переход на вкладку */
    fun requestNavigation(tab: Tab) {
        // The result is ignored: a request waits for the collector, and beyond four uncollected
        // requests trySend drops it.
        channel.trySend(tab)
    }

    /**
     * Тап по пушу: вкладка выбирается по полю type,
     * неизвестный или отсутствующий type ведёт в Чат.
     */
    fun handlePushTap(data: Map<String, String>) {
        when (data["type"]) {
            "dispatch_offer" -> {
                requestNavigation(Tab.Home)
            }
            "dispatch_offer_cancel" -> {
                requestNavigation(Tab.Home)
            }
            "dispatch_wakeup" -> {
                requestNavigation(Tab.Home)
            }
            "balance" -> {
                requestNavigation(Tab.Profile)
            }
            "story" -> {
                // Кладём id в pending до перехода на Игру
                pendingStoryId = data["story_id"]?.toIntOrNull()
                // Navigates even when story_id is missing or non-numeric; pendingStoryId is then
                // reset to null.
                requestNavigation(Tab.Game)
            }
            else -> requestNavigation(Tab.Chat)
        }
    }
}
