package ru.renberio.masters.features.calls

import kotlinx.coroutines.delay

/**
 * Connect timeout: if the call is still connecting after 30 seconds, the
 * peer is sent a hangup and the local call state is cleared.
 */
internal suspend fun armConnectTimeout() {
    delay(30_000L)
    // After the delay, any status other than CONNECTING means the timeout no longer applies.
    if (CallEngine.status != CallStatus.CONNECTING) return
    // With no peer, no hangup is sent, but local state is still cleared.
    CallEngine.peer?.let { p ->
        CallSignalSocketClient.send(
            CallSignalMessage(
                type = "CALL_HANGUP",
                targetUserType = p.type,
                targetUserId = p.id,
                callId = CallEngine.callId,
            ),
        )
    }
    CallEngine.cleanup("Не удалось соединиться")
}
