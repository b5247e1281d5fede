/*
 * Shows a bottom sheet listing chat participants, each row with an online dot, a display name and
 * action chips to write, call or poke that participant. The sheet closes through onClose, which is
 * called by dismissal, by the "Готово" header button and after a call is started. One piece of
 * state, pokedId, is shared by all rows. A poke tap sets it, sends the poke request in a coroutine
 * and clears it after two seconds. participantName supplies every row label and the caller name
 * for calls, and callType turns a role into the call-type string or null.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.mFont

/**
 * If onWrite is null, no write chips appear. If currentUserId is null, no row counts as the
 * current master, so every row gets its action chips.
 */
@Composable
fun ParticipantsSheetView(
    roomId: Int,
    users: List<ChatParticipant>,
    currentUserId: Int?,
    onWrite: ((ChatParticipant) -> Unit)? = null,
    onClose: () -> Unit,
) {
    val c = M.c
    val scope = rememberCoroutineScope()
    // Holds at most one poked participant id, so poking a second participant moves the marker off
    // the first. The comparison uses the id alone, so rows with the same id but different roles
    // show the marker together.
    var pokedId by remember { mutableStateOf<Int?>(null) }

    ChatSheet(onDismiss = onClose) {
        // Минимальная высота sheet — 90% высоты экрана; LazyColumn скроллит внутри
        val configuration = LocalConfiguration.current
        // For example, a screen 800 dp tall gives a minimum sheet height of 720 dp.
        val sheetHeight = (configuration.screenHeightDp * 0.90f).dp

        Column(
            Modifier.fillMaxWidth().heightIn(min = sheetHeight).background(c.bgBase),
        ) {
            // Полоска-хват (grab).
            Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                // Draws a 36 by 5 dp pill at 45% opacity as the drag handle.
                Box(
                    Modifier.size(36.dp, 5.dp).clip(CircleShape).background(c.textSecondary.copy(alpha = 0.45f)),
                )
            }
            // Header: слева пустое плечо 70, «Участники чата» по центру, «Готово» справа (accent1), тоже 70.
            Row(
                Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This 70 dp spacer matches the 70 dp width of "Готово", so the weighted title
                // stays centred across the row.
                Spacer(Modifier.width(70.dp))
                Text(
                    "Участники чата",
                    Modifier.weight(1f),
                    style = mFont(17f, FontWeight.SemiBold, c.textPrimary),
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Готово",
                    Modifier.width(70.dp).clickable { onClose() },
                    style = mFont(17f, FontWeight.SemiBold, c.accent1),
                    textAlign = TextAlign.End,
                )
            }

            LazyColumn {
                // Each key is built from role.raw and id. LazyColumn rejects duplicate keys, so no
                // two rows may produce the same combination.
                items(count = users.size, key = { users[it].role.raw + users[it].id }) { index ->
                val p = users[index]
                // All three conditions must hold for a row to count as the current master. A
                // Manager or Root row whose id equals currentUserId still gets its chips.
                val isCurrentMaster = currentUserId != null && p.id == currentUserId && p.role == ChatSenderType.Master
                Column {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 6.dp)
                            .heightIn(min = 32.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Кружок статуса: онлайн / оффлайн
                        Box(
                            Modifier
                                .size(9.dp)
                                .clip(CircleShape)
                                .background(if (p.isOnline) c.statusDone else c.textSecondary.copy(alpha = 0.4f)),
                        )
                        Text(
                            participantName(p),
                            Modifier.weight(1f),
                            style = mFont(15f, color = c.textPrimary),
                        )
                        // For the current master's own row, every action chip is hidden and only
                        // the dot and name are drawn.
                        if (!isCurrentMaster) {
                            // Написать можно только менеджеру или руту.
                            if (onWrite != null && (p.role == ChatSenderType.Manager || p.role == ChatSenderType.Root)) {
                                // Tapping this chip passes the whole participant to onWrite.
                                Box(
                                    Modifier
                                        .height(32.dp)
                                        .clip(CircleShape)
                                        .background(c.accent1.copy(alpha = 0.16f))
                                        .clickable { onWrite(p) }
                                        .padding(horizontal = 8.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    MIconWord("message", "Написать", 12.dp, c.accent1, 2.4f)
                                }
                                // This gap is added only with the write chip, so the call chip
                                // sits flush when the write chip is absent.
                                Spacer(Modifier.width(8.dp))
                            }
                            // Звонок: manager/root/master. Система — без звонка (null).
                            // Неактивно (0.4), если звонок сейчас недоступен.
                            val ct = callType(p)
                            // A call is possible only when three things hold: the role has a call
                            // type (System does not), ChatHooks.callIdle() returns true, and a
                            // startCall hook is set. Otherwise the chip is drawn at 40% opacity
                            // and ignores taps.
                            val canCall = ct != null && ChatHooks.callIdle() && ChatHooks.startCall != null
                            Box(
                                Modifier
                                    .height(32.dp)
                                    .alpha(if (canCall) 1f else 0.4f)
                                    .clip(CircleShape)
                                    .background(c.accent1.copy(alpha = 0.16f))
                                    .clickable(enabled = canCall) {
                                        // The ct!! cannot fail because the click is enabled only
                                        // when canCall is true, which requires a non-null ct. Once
                                        // the call starts, the sheet closes.
                                        ChatHooks.startCall?.invoke(ct!!, p.id, participantName(p))
                                        onClose()
                                    }
                                    .padding(horizontal = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) { MIconWord("phone", "Позвонить", 12.dp, c.accent1, 2.4f) }
                            // Spacing between the call chip and the poke chip.
                            Spacer(Modifier.width(8.dp))
                            // «Подтолкнуть»: запрос через ChatApi.pokeUser, отметка держится 2 секунды.
                            val isPoked = pokedId == p.id
                            Box(
                                Modifier
                                    .height(32.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (isPoked) c.statusDone.copy(alpha = 0.16f) else c.glassFill,
                                    )
                                    .clickable(enabled = !isPoked) {
                                        // The id is set before the request starts, so the chip
                                        // disables immediately and repeat taps are ignored while
                                        // the marker shows.
                                        pokedId = p.id
                                        scope.launch {
                                            // runCatching swallows any failure from pokeUser, so
                                            // the two-second marker appears whether or not the
                                            // request succeeded.
                                            runCatching { ChatApi.pokeUser(roomId, p.id, p.role) }
                                            delay(2000)
                                            // The marker is cleared only if it still belongs to
                                            // this participant. For example, if A is poked and
                                            // then B one second later, A's coroutine finds B's id
                                            // and leaves B's marker in place.
                                            if (pokedId == p.id) pokedId = null
                                        }
                                    }
                                    .padding(horizontal = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // While poked, the chip shows a check with "Готово" in the done
                                // colour. Otherwise it shows the poke label.
                                if (isPoked) MIconWord("check", "Готово", 12.dp, c.statusDone, 3f)
                                else MIconWord("hand", "Подтолкнуть", 12.dp, c.textPrimary, 2.2f)
                            }
                        }
                    }
                    // The separator starts at 20 dp, the same as the row's horizontal padding, so
                    // it lines up with the status dot.
                    val separatorInset = 20.dp
                    Box(
                        Modifier.padding(start = separatorInset).fillMaxWidth().height(0.5.dp).background(c.separator),
                    )
                }
            }
            }
        }
    }
}

/**
 * Name order is a non-empty nickname first, then lastName and name joined by a space with nulls
 * skipped, then a role label. For example, lastName "Ivanov" with name null gives "Ivanov". Empty
 * but non-null lastName and name give " ", which is non-empty and is returned as is.
 */
fun participantName(user: ChatParticipant): String {
    user.nickname?.takeIf { it.isNotEmpty() }?.let { return it }
    val full = listOfNotNull(user.lastName, user.name).joinToString(" ")
    if (full.isNotEmpty()) return full
    return when (user.role) {
        // Only Root gets the administrator label. Every other role without a name falls back to
        // "Оператор".
        ChatSenderType.Root -> "Администратор чата"
        else -> "Оператор"
    }
}

// Тип звонка по роли участника; system — без звонка.
fun callType(user: ChatParticipant): String? = when (user.role) {
    // This when has no else branch, so it compiles only while these four branches cover every
    // ChatSenderType. A new role therefore needs its own branch here.
    ChatSenderType.Manager -> "MANAGER"
    ChatSenderType.Root -> "ROOT"
    ChatSenderType.Master -> "MASTER"
    ChatSenderType.System -> null
}
