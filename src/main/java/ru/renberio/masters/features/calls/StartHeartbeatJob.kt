/*
 * Sends the ping every 30 seconds until cancelled or a newer generation takes over.
 */
package ru.renberio.masters.features.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.WebSocket

internal suspend fun CoroutineScope.startHeartbeatJob(
    gen: Int,
    ws: WebSocket,
    ping: String,
) {
    while (isActive && gen == CallSignalSocketClient.generation) {
        delay(30_000)
        // Rechecked after waiting, so a replaced socket gets no ping.
        if (gen != CallSignalSocketClient.generation) break
        ws.send(ping)
    }
}
