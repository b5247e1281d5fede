package ru.renberio.masters.features.orders

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.features.chat.ChatSocketClient

/**
 * Текст в диспетчерскую: сообщения комнаты уходят только через её сокет, поэтому сокет
 * открывается на одно сообщение и закрывается. Без комнаты или без связи за 15 с — ничего.
 */
object DispatchMessenger {
    suspend fun send(text: String): Boolean = coroutineScope {
        val room = MasterContext.dispatchRoom ?: return@coroutineScope false
        val opened = CompletableDeferred<Unit>()
        // The socket's own jobs (heartbeat, late callbacks) live apart from this call, which ends with the send.
        val socketScope = CoroutineScope(coroutineContext + Job())
        val socket = ChatSocketClient(room.id, socketScope)
        socket.onConnectionChange = { up -> if (up) opened.complete(Unit) }
        socket.connect()
        try {
            withTimeoutOrNull(15_000L) { opened.await() } != null && socket.send(text, null)
        } finally {
            // Stops the heartbeat and reconnects; a heartbeat the open callback starts after this is cancelled too.
            socket.disconnect()
            socketScope.cancel()
        }
    }
}
