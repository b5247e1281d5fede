package ru.renberio.masters.features.calls

import kotlinx.coroutines.delay

/** Отсчёт окна переподключения: если соединение не восстановилось — завершаем звонок. */
internal suspend fun awaitReconnectGrace() {
    delay(12000)
    // The job reference is cleared before cleanup ends the call.
    CallEngine.reconnectGraceJob = null
    CallEngine.cleanup("Связь потеряна")
}
