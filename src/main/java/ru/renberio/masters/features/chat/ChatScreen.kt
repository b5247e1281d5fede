/*
 * Builds the chat tab: it loads and polls the room list, shows exactly one state, and routes every
 * "back" gesture through shared logic. The possible states are an order-detail overlay, a spinner,
 * an error with retry, an open room, an empty placeholder or the room list. Which room is open
 * lives in vm.activeRoomId: RoomList sets it, and closeOrBack clears it through vm.closeRoom().
 * selectedOrderId and showContacts are local state that put an order detail or the direct-contacts
 * sheet over the chat. orderedRooms and roomPreview are pure helpers that RoomList uses to order
 * each card and fill in its text.
 */
package ru.renberio.masters.features.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.UnionLogo
import ru.renberio.masters.core.ui.design.insetGroup
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.mood.MoodStrip
import ru.renberio.masters.features.home.UnreadBadge
import ru.renberio.masters.features.support.ChatBackButton
import ru.renberio.masters.features.support.EdgeSwipeBack
import ru.renberio.masters.ui.shell.LocalTabNav

/** Чат: список комнат (диспетчерская — первая карточка) и открытие комнаты по нажатию.
 *  ◀ из списка возвращает на вкладку-источник (MasterContext.backTab). */
@Composable
fun ChatScreen() {
    // The view model is remembered without keys, so it lives as long as ChatScreen stays in
    // composition and is recreated after ChatScreen leaves it.
    val vm = remember { ChatListViewModel() }
    val nav = LocalTabNav.current
    // Уйти на вкладку-источник
    fun goBack() {
        nav.select(MasterContext.backTab)
    }
    // Coroutines launched from this scope, such as retry and opening a direct dialog, are
    // cancelled when ChatScreen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Детали заказа — поверх чата; ◀ — обратно в чат
    var selectedOrderId by remember { mutableStateOf<Int?>(null) }
    // RoomList's "write to the administrator" link sets this; picking a contact or dismissing the
    // sheet clears it.
    var showContacts by remember { mutableStateOf(false) }

    // Открыть заказ: поверх чата, если есть экран деталей, иначе — на вкладку «Заказы»
    fun openOrder(orderId: Int) {
        // Without a detail screen, the order id is dropped and only a switch to the Orders tab is
        // requested.
        if (ChatHooks.orderDetail != null) selectedOrderId = orderId
        else PendingNavigation.requestNavigation(Tab.Orders)
    }

    // Runs once per entry into composition; poll() is called only after load() returns.
    LaunchedEffect(Unit) {
        vm.load()
        vm.poll()
    }
    // Обновить комнаты при каждом переходе на вкладку Чат.
    val tab = nav.current
    // Keyed on the current tab, so it runs on first composition and again on every tab change, but
    // refreshes only when the Chat tab is current.
    LaunchedEffect(tab) {
        if (nav.current == ru.renberio.masters.core.state.Tab.Chat) MasterContext.refreshRooms()
    }
    // This sits below both LaunchedEffects, so loading and polling stay active while an order
    // detail is shown.
    ChatHooks.orderDetail?.let { detail ->
        selectedOrderId?.let { id ->
            BackHandler { selectedOrderId = null }
            detail(id) { selectedOrderId = null }
            // Returning early keeps the chat content and its BackHandler out of composition, so
            // system back reaches only the detail's handler and closes the detail.
            return
        }
    }
    val activeRoomId = vm.activeRoomId
    // The id is resolved against the current list, so if a refresh removes the open room,
    // activeRoom becomes null and the list or empty state shows instead.
    val activeRoom = vm.rooms.firstOrNull { it.id == activeRoomId }
    val error = vm.errorMessage

    // ◀ в чате: при нескольких комнатах закрыть открытую комнату, иначе уйти на вкладку-источник.
    val closeOrBack = remember(activeRoom, nav) { {
        if (vm.rooms.size > 1 && activeRoom != null) vm.closeRoom()
        else goBack()
    } }

    // Системный «назад» = ◀ чата, пока открыта вкладка Чат.
    BackHandler(enabled = nav.current == ru.renberio.masters.core.state.Tab.Chat, onBack = closeOrBack)

    Box(Modifier.fillMaxSize().background(M.c.bgBase)) {
        // Branch order sets priority: loading hides everything, an error wins over an open room,
        // and an open room wins over the empty state.
        when {
            vm.isLoading -> Box(Modifier.align(Alignment.Center)) { ChatSpinner(28.dp, M.c.textSecondary, 2.5.dp) }
            error != null -> {
                TopBack(::goBack)
                Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, style = mFont(17f, color = M.c.textSecondary))
                    // LoadRoomsAction is created fresh on each tap; the lambda is remembered per
                    // scope only to keep the onClick reference stable.
                    val retry: () -> Unit = remember(scope) { { scope.launch { LoadRoomsAction(vm)() } } }
                    BigButton("Повторить", BigKind.Ghost, modifier = Modifier.widthIn(max = 220.dp), onClick = retry)
                }
            }
            // openOrder is passed down so that order links inside a room go to the overlay or to
            // the Orders tab.
            activeRoom != null -> EdgeSwipeBack(onBack = closeOrBack) { roomScreen(activeRoom, closeOrBack, vm, scope) { openOrder(it) } }
            vm.rooms.isEmpty() -> {
                TopBack(::goBack)
                Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    MIcon("chats", size = 48.dp, tint = M.c.textSecondary.copy(alpha = 0.6f), strokeWidth = 1.2f)
                    Text("Рабочий чат пока не создан оператором", style = mFont(17f, color = M.c.textSecondary))
                }
            }
            else -> RoomList(vm, ::goBack, onOpenContacts = { showContacts = true })
        }
    }
    // Выбор адресата закрывает шит и запускает личный диалог с ним.
    if (showContacts) {
        // The sheet is composed after the Box, whatever branch is showing. Picking a contact hides
        // it before OpenDirectAction starts.
        DirectContactsSheet(
            onPicked = { contact -> showContacts = false; scope.launch { OpenDirectAction(vm, contact)() } },
            onDismiss = { showContacts = false },
        )
    }
}

@Composable
private fun TopBack(back: () -> Unit) {
    // Used only in the error and empty states, which have no header of their own, to keep a ◀
    // under the status bar.
    Row(Modifier.statusBarsPadding(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { ChatBackButton(back) }
}

/** Список комнат: «Диспетчерская» — первая карточка, остальные — по времени последнего сообщения. */
@Composable
private fun RoomList(vm: ChatListViewModel, onBack: () -> Unit, onOpenContacts: () -> Unit) {
    val c = M.c
    Column(Modifier.fillMaxSize()) {
        // Шапка: ◀ и «Диспетчерская» по центру.
        Row(
            Modifier.fillMaxWidth().background(c.tabbarBg).statusBarsPadding().height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatBackButton(onBack)
            Text("Диспетчерская", modifier = Modifier.weight(1f), style = mFont(17f, FontWeight.SemiBold, c.textPrimary), textAlign = TextAlign.Center)
            Spacer(Modifier.width(62.dp))  // симметрия ◀ — заголовок по центру
        }
        // Настроение — полоса над списком чатов; полоса и список прокручиваются вместе.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp)) {
            // MoodStrip is inside the scrolling Column, so it scrolls away with the cards.
            MoodStrip(Modifier.padding(bottom = 12.dp).insetGroup(), c.surface)

            // The order is recomputed only when vm.rooms changes by equality, not on every
            // recomposition.
            val rooms = remember(vm.rooms) { orderedRooms(vm.rooms) }
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            // Долгое нажатие на карточку — меню уведомлений комнаты.
            val muteMenuFor = remember { mutableStateOf<Int?>(null) }
            // Карточки: аватар 50dp, имя, превью, время/бадж.
            Column(Modifier.insetGroup()) {
                rooms.forEachIndexed { i, room ->
                    val openRoom = remember(vm, room) { { vm.activeRoomId = room.id } }
                    Row(Modifier.fillMaxWidth().combinedClickable(onClick = openRoom, onLongClick = { muteMenuFor.value = room.id }).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Placing the menu inside the card's Row anchors it to that card.
                        DropdownMenu(expanded = muteMenuFor.value == room.id, onDismissRequest = { muteMenuFor.value = null }) {
                            RoomListMuteMenu(room, scope, vm, muteMenuFor)
                        }
                        // Рабочая комната — аватар клуба; личный диалог — аватар адресата;
                        // диспетчерская — логотип Союза.
                        val dm = room.dmPeer
                        // Avatar priority is club first, then direct-dialog peer, then the union
                        // logo.
                        if (room.club != null) {
                            ClubRoomAvatar(room.club, 50.dp)
                        } else if (dm != null) {
                            // Личный диалог — первая буква имени адресата на градиенте по id.
                            Box(
                                Modifier.size(50.dp).clip(CircleShape)
                                    .background(ru.renberio.masters.core.ui.design.AvatarGradient.brush(dm.id)),
                                contentAlignment = Alignment.Center,
                            ) { Text(dm.displayName.take(1), style = mFont(20f, FontWeight.SemiBold, Color.White)) }
                        } else {
                            UnionLogo(Modifier.size(50.dp).clip(CircleShape))
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Клуб — имя клуба; DM — имя адресата и роль (администратор/менеджер);
                                // иначе — «Диспетчерская».
                                val title = room.club?.let { Club.listTitle(it) }
                                    ?: dm?.let { "${it.displayName} · ${if (it.role == ChatSenderType.Root) "администратор" else "менеджер"}" }
                                    ?: "Диспетчерская"
                                Text(title, style = mFont(16f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                                // The pin is shown only when the dispatch room is the first of
                                // several rooms; a lone dispatch room shows none.
                                if (room.isDispatch && rooms.size > 1) MIcon("pin", size = 14.dp, tint = c.textSecondary, strokeWidth = 1.8f)
                            }
                            Text(roomPreview(room), style = mFont(15f, color = c.textSecondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The dispatch card never shows a time, so its unread badge takes the
                        // time's place in the else branch.
                        val last = room.lastMessage?.takeIf { !room.isDispatch }
                        // time is null when there is no last message or no sendedAt, and also when
                        // ChatTimeFormat.short returns null.
                        val time = last?.sendedAt?.let { ChatTimeFormat.short(it) }
                        if (time != null) Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(time, style = mFont(13f, color = c.textSecondary), maxLines = 1)
                            if (room.unreadCount > 0) UnreadBadge(room.unreadCount)
                        } else if (room.unreadCount > 0) UnreadBadge(room.unreadCount)
                    }
                    // There is a separator between cards but none after the last. The 74dp inset
                    // is the 12dp padding plus the 50dp avatar plus the 12dp spacing, so the line
                    // starts under the text.
                    if (i < rooms.lastIndex) RowSeparator(74.dp)
                }
            }

            // Ссылка «Написать лично администратору» под списком чатов.
            Row(Modifier.padding(top = 12.dp).insetGroup().fillMaxWidth()
                .heightIn(min = 44.dp).clickable(onClick = onOpenContacts),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The link opens DirectContactsSheet through onOpenContacts; the chosen contact
                // becomes a direct room.
                MIcon("userPlus", size = 20.dp, tint = c.accent1, strokeWidth = 1.8f)
                Text("Написать лично администратору", style = mFont(16f, color = c.accent1))
            }
        }
    }
}

/** Диспетчерская (isDispatch) первая, остальные по last-message desc. */
fun orderedRooms(rooms: List<ChatRoom>): List<ChatRoom> {
    // Only the first dispatch room is pinned; any other dispatch room is sorted with the rest.
    val dispatch = rooms.firstOrNull { it.isDispatch }
    // Identity comparison removes only the pinned instance. A missing or unparsable time sorts as
    // 0L and goes last. The sort is stable, so times 10:00, none and 09:00 become 10:00, 09:00,
    // none.
    val rest = rooms.filter { it !== dispatch }.sortedByDescending { room ->
        room.lastMessage?.sendedAt?.let { ChatTimeFormat.date(it)?.toEpochMilli() } ?: 0L
    }
    // With no dispatch room, listOfNotNull drops the null and only the sorted rest is returned.
    return listOfNotNull(dispatch) + rest
}

/** Превью комнаты: у клуба — подпись вложения клуба либо «Автор: текст» (ChatPreview);
 *  иначе — текст последнего сообщения. */
private fun roomPreview(room: ChatRoom): String {
    val last = room.lastMessage
    if (room.club != null && last != null) {
        val badge = last.attachmentMeta?.club
        if (badge != null) {
            // Blank parts are skipped: label "A" with a blank title gives "A", and both parts give
            // "A: B". If both are blank, the author-prefixed text is used instead.
            val text = listOf(badge.label, badge.title).filter { it.isNotBlank() }.joinToString(": ")
            if (text.isNotEmpty()) return text
        }
        // Сообщение ассистента подписывается «Ассистент», кем бы оно ни было отправлено.
        val prefix: String? = when {
            last.isClubAi -> "✨ Ассистент"
            last.senderType == ChatSenderType.Master &&
                last.senderId == ru.renberio.masters.core.api.Session.currentUserId -> "Вы"
            // The names come from the room's own lookup, using the sender id of the last message.
            last.senderType == ChatSenderType.Master -> room.masterName(last.senderId)
            last.senderType == ChatSenderType.Root -> "Администратор"
            last.senderType == ChatSenderType.Manager -> room.operatorName(last.senderId)
            else -> null
        }
        val text = ChatPreview.text(last)
        // Sender types that match no branch get the bare preview text with no prefix.
        return if (prefix != null) "$prefix: $text" else text
    }
    // Non-club rooms, and club rooms with no last message, show the preview text without an author
    // prefix.
    return ChatPreview.text(last)
}
