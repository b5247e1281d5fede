package ru.renberio.masters.features.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Секундомер длительности разговора — увеличивает duration раз в секунду. */
internal suspend fun CoroutineScope.tickDuration() {
    while (isActive) {
        // Delay comes first, so duration reaches 1 after one second.
        delay(1000)
        CallEngine.duration += 1
    }
}
