/*
 * Holds Compose-observable state for a support chat screen: history, draft, sending flag, error
 * text and a chosen chat room. The suspend functions load and loadRoom fill history and room from
 * SupportApi and ChatRoomsApi. send shows the draft at once as a local message, then calls the
 * API; on failure it removes that message and restores the draft.
 */
package ru.renberio.masters.features.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class SupportViewModel : ViewModel() {
    /**
     * Stays null until load, preview or send sets it, so null differs from an empty history.
     */
    var messages: List<SupportMessage>? by mutableStateOf(null)
        private set
    var draft by mutableStateOf("")
    var isSending by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
    var dispatchRoom by mutableStateOf<ChatRoomWithUsers?>(null)

    fun preview(list: List<SupportMessage>, sending: Boolean = false) {
        messages = list
        isSending = sending
    }

    suspend fun load() {
        try {
            messages = SupportApi.listMessages()
        } catch (t: Throwable) {
            errorMessage = "Не удалось загрузить историю"
        }
    }

    suspend fun loadRoom() {
        // A failed call returns early, leaving dispatchRoom as it was.
        val rooms = runCatching { ChatRoomsApi.listRooms() }.getOrNull() ?: return
        // Prefer a shared non-club room, then any non-club room, then whatever comes first.
        dispatchRoom = rooms.firstOrNull { !it.isPrivate && !it.isClub }
            ?: rooms.firstOrNull { !it.isClub }
            ?: rooms.firstOrNull()
    }

    suspend fun send() {
        val text = draft.trim()
        // Whitespace-only drafts are ignored, and a send already in flight blocks another.
        if (text.isEmpty() || isSending) return
        // The millisecond timestamp is a temporary id, letting the failure branch remove exactly
        // this message.
        val tempId = System.currentTimeMillis()
        val optimistic = SupportMessage(
            id = tempId,
            from = "user",
            body = text,
            createdAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        )
        messages = messages.orEmpty() + optimistic
        draft = ""
        isSending = true
        errorMessage = null
        try {
            val saved = SupportApi.sendMessage(text)
            messages = messages.orEmpty() + saved
        } catch (t: Throwable) {
            messages = messages.orEmpty().filterNot { it.id == tempId }
            draft = text
            errorMessage = "Не удалось отправить сообщение, попробуйте ещё раз"
        } finally {
            // Reset on both paths so later sends are not blocked.
            isSending = false
        }
    }
}
