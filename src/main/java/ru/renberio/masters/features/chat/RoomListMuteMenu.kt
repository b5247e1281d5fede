/*
 * Builds the mute options for a chat room's dropdown menu: a muted room gets a single unmute item,
 * otherwise four mute durations. Every item goes through pick, which clears the shared muteMenuFor
 * state and then calls vm.setMute in the given coroutine scope, showing a toast with the outcome.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.MasterToast

@Composable
internal fun ColumnScope.RoomListMuteMenu(
    room: ChatRoom,
    scope: CoroutineScope,
    vm: ChatListViewModel,
    muteMenuFor: MutableState<Int?>,
) {
    fun pick(period: String) {
        // Cleared before the launch, so the menu closes at once rather than after the suspending
        // setMute call returns.
        muteMenuFor.value = null
        scope.launch {
            val err = vm.setMute(room.id, period)
            if (err != null) MasterToast.show(err, ok = false)
            else
                MasterToast.show(
                    if (period == "off") "Уведомления включены" else "Уведомления выключены",
                )
        }
    }
    if (room.isMuted()) {
        DropdownMenuItem(text = { Text("Включить уведомления") }, onClick = { pick("off") })
    } else {
        DropdownMenuItem(text = { Text("Выключить на 1 час") }, onClick = { pick("1h") })
        DropdownMenuItem(text = { Text("Выключить на 8 часов") }, onClick = { pick("8h") })
        DropdownMenuItem(text = { Text("Выключить на 2 дня") }, onClick = { pick("2d") })
        DropdownMenuItem(
            text = { Text("Выключить навсегда") },
            onClick = { pick("forever") },
        )
    }
}
