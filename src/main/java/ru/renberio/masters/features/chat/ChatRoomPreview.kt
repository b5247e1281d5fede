/*
 * Immutable chat room state holder; every field defaults to null or false.
 */
package ru.renberio.masters.features.chat

data class ChatRoomPreview(
    val ctxMessageId: Int? = null,
    val moreReactions: Boolean = false,
    val selectedIds: Set<Int>? = null,
    val viewerIndex: Int? = null,
)
