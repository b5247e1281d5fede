package ru.renberio.masters.features.chat

import androidx.compose.runtime.Composable

/**
 * Optional hooks into other features, assigned from outside the chat module.
 */
object ChatHooks {
    /**
     * Order-detail content, `(orderId, onBack)`. `null` = not provided.
     */
    var orderDetail: (@Composable (orderId: Int?, onBack: () -> Unit) -> Unit)? = null

    /**
     * Call trigger, `(peerName, peerUserId, threadId)`. `null` = not provided.
     */
    var startCall: ((peerName: String, peerUserId: Int, threadId: String) -> Unit)? = null

    /** Whether calling is idle. Default `true`. */
    var callIdle: () -> Boolean = { true }
}
