package ru.renberio.masters.features.chat

import androidx.compose.runtime.Composable

/**
 * Optional hooks into other features, assigned from outside the chat module.
 */
object ChatHooks {
    /**
     * Order-detail content, `(orderId, onBack)`. `null` = not provided.
     */
    var orderDetail: (@Composable (orderId: Int, onBack: () -> Unit) -> Unit)? = null

    /**
     * Call trigger, `(type, id, name)`: callee type (MASTER/MANAGER/ROOT), user id, display name.
     * `null` = not provided.
     */
    var startCall: ((type: String, id: Int, name: String) -> Unit)? = null

    /** Whether calling is idle. Default `true`. */
    var callIdle: () -> Boolean = { true }
}
