/*
 * Wraps the chat list's inputs in a function object that acts as LazyListScope content. Invoking
 * it with a scope passes every stored field to chatRoomLazyContent.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

internal class ChatRoomListContent(
    val enabled: Boolean,
    val messages: List<*>,
    val rows: List<*>,
    val photos: List<*>,
    val inThread: Boolean,
    val onClick: Function0<*>,
    val itemContent: @Composable (ChatRow) -> Unit,
    val onOpen: Function1<*, *>
) : Function1<LazyListScope, Any?> {

    /**
     * The scope goes last, and the result is whatever chatRoomLazyContent returns.
     */
    override fun invoke(lazyListScope: LazyListScope): Any? =
        chatRoomLazyContent(
            enabled,
            messages,
            rows,
            photos,
            inThread,
            onClick,
            itemContent,
            onOpen,
            lazyListScope
        )
}
