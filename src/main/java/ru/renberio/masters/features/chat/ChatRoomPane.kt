/*
 * Renders one chat room inside a Box and wires the room view's callbacks to the chat view model,
 * the shared open-order and direct-chat state, and a coroutine scope. The view model supplies the
 * room list, direct-chat opening and the active room id.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.renberio.masters.core.ui.design.MasterToast

internal class ChatRoomPane(
    private val room: ChatRoom,
    private val back: () -> Unit,
    private val vm: ChatListViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val openOrderId: MutableState<Int?>,
    private val showDirect: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Content() {
        // Keying by room id drops every remembered callback and view state when another room is
        // shown, so they never carry over between rooms.
        key(room.id) {
            ChatRoomView(room, back,
                onOpenOrder = remember { { id: Int -> openOrder(openOrderId, id) } },
                onStartDirect = remember { { showDirect.value = true } },
                onInitiateDirect = remember<(DmContact) -> Unit>(scope) { { contact: DmContact -> scope.launch { val s = vm.openDirect(contact); if (s != null) MasterToast.show(s, false) } } },
                isMaster = vm.rooms.size == 1,
                // Switches only to rooms the user has access to.
                onShowRoom = remember { { id: Int ->
                    if (vm.rooms.any { it.id == id }) { vm.activeRoomId = id }
                    else MasterToast.show("Нет доступа к этой комнате", false)
                } })
        }
    }
}
