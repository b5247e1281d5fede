/*
 * Holds chat room list state for a Compose screen and refreshes it from ChatApi. load does the
 * first fetch and sets the loading and error flags, poll refetches every 25 seconds, and
 * openDirect and setMute refetch after their own server call. activeRoomId picks the open room;
 * openDirect and setMute return null on success or an error text, and rethrow cancellation.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class ChatListViewModel {
    var rooms by mutableStateOf<List<ChatRoom>>(emptyList())
        private set
    var isLoading by mutableStateOf(true)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var activeRoomId by mutableStateOf<Int?>(null)

    suspend fun load() {
        isLoading = true
        errorMessage = null
        try {
            val list = ChatApi.listRooms()
            rooms = list
            // Единственная комната открывается сразу
            if (list.size == 1) activeRoomId = list[0].id
        } catch (e: Exception) {
            errorMessage = "Не удалось загрузить чат"
        }
        isLoading = false
    }

    /**
     * Runs until its coroutine is cancelled; a failed fetch keeps the previous rooms.
     */
    suspend fun poll() { while (true) { delay(25_000); runCatching { ChatApi.listRooms() }.getOrNull()?.let { rooms = it } } }
    fun closeRoom() { activeRoomId = null }
    suspend fun openDirect(contact: DmContact): String? = try {
        val id = MasterExtrasApi.startDm(contact)
        runCatching { ChatApi.listRooms() }.getOrNull()?.let { rooms = it }
        // Going through null before the new id makes the state change even if that room was
        // already active.
        activeRoomId = null; delay(300); activeRoomId = id; null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { serverMessage(e, "Не удалось открыть личный чат") }

    /** Выключить/включить уведомления комнаты; null — успех, иначе текст ошибки. */
    suspend fun setMute(roomId: Int, period: String): String? = try {
        ChatApi.muteRoom(roomId, period)
        runCatching { ChatApi.listRooms() }.getOrNull()?.let { rooms = it }; null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { serverMessage(e, "Не удалось изменить уведомления") }
}
