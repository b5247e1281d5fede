/*
 * Refreshes the access token, then opens the calls WebSocket with a listener tied to this
 * generation.
 */
package ru.renberio.masters.features.calls

import okhttp3.Request
import ru.renberio.masters.core.api.ApiConfig

internal suspend fun openSocketJob(gen: Int) {
    CallSignalSocketClient.ensureFreshAccessToken()
    // The refresh suspends, so recheck that this attempt is still current.
    if (!CallSignalSocketClient.active || gen != CallSignalSocketClient.generation) return
    val request =
        Request
            .Builder()
            .url("${ApiConfig.wsOrigin}/ws/calls/")
            .build()
    CallSignalSocketClient.socket =
        CallSignalSocketClient.client.newWebSocket(
            request,
            CallSignalWebSocketListener(gen),
        )
}
