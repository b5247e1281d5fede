package ru.renberio.masters.features.calls

import kotlinx.coroutines.delay

/** Сбрасывает сообщение об ошибке через 4 секунды. */
internal suspend fun clearErrorAfterDelay() {
    // Clears whatever message is set when the 4000 ms end.
    delay(4000)
    CallEngine.errorMessage = null
}
