/*
 * Reopens the socket after a delay, unless the client was stopped meanwhile.
 */
package ru.renberio.masters.features.calls

import kotlinx.coroutines.delay

internal suspend fun scheduleReconnectJob(delayMs: Long) {
    delay(delayMs)
    if (CallSignalSocketClient.active) CallSignalSocketClient.openSocket()
}
