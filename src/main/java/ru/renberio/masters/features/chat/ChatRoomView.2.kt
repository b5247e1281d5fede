package ru.renberio.masters.features.chat

import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.state.MasterContext

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMediaList(state: MutableState<List<PickedChatMedia>>): List<PickedChatMedia> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHighlightedId(state: MutableState<Int?>): Int? = state.value

private fun readJumpCount(state: MutableIntState): Int = state.intValue

internal fun readScrollCount(state: MutableIntState): Int = state.intValue

private fun readVisibleIndex(state: MutableIntState): Int = state.intValue

private fun readPinnedUntil(state: MutableLongState): Long = state.longValue

private fun readSelectedIds(state: MutableState<Set<Int>?>): Set<Int>? = state.value

private fun readViewerIndex(state: MutableState<Int?>): Int? = state.value

private fun readAnchorId(state: MutableState<Int?>): Int? = state.value

private fun readCtxOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeCtxOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectionSnapshot(state: MutableState<Set<Int>?>): Set<Int>? = state.value

private fun readSelectionCopy(state: MutableState<Set<Int>?>): Set<Int>? = state.value

private fun readPermissionCallback(state: MutableState<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

private fun launchPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    state: MutableState<(Boolean) -> Unit>,
    perms: Array<String>,
    cb: (Boolean) -> Unit,
) {
    // The callback is stored before launching so the result that arrives later reaches this
    // caller.
    setPermissionCallback(state, cb)
    launcher.launch(perms)
}

// Refreshes the model whenever the screen comes back to the foreground; the first resume is skipped.
private fun observeResume(
    lifecycle: androidx.lifecycle.Lifecycle,
    model: ChatRoomViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    var first = true
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        // `first` lives in this observer, so a new registration skips its first resume again.
        if (first) { first = false; return@LifecycleEventObserver }
        model.refreshOnForeground()
    }
    lifecycle.addObserver(observer)
    return scope.onDispose { lifecycle.removeObserver(observer) }
}

private fun readReplyTarget(state: MutableState<Int?>): Int? = state.value

internal fun commentsFor(map: Map<Int, List<ChatMessage>>, m: ChatMessage): Int {
    val badge = m.attachmentMeta?.club?.comments ?: 0
    val loaded = map[m.id]?.size ?: 0
    // The larger count wins, so loaded replies still show when the badge lags behind. Badge 3 with
    // 5 loaded gives 5.
    return maxOf(badge, loaded)
}

// ── authorName() ─────────────────────────────────────────────────────────────

internal fun authorName(model: ChatRoomViewModel, room: ChatRoom, m: ChatMessage): String {
    return when {
        m.isClubAi -> "✨ Ассистент"
        m.senderType == ChatSenderType.Root -> "Администратор"
        m.senderType == ChatSenderType.Master && !model.isMine(m) -> room.masterName(m.senderId) ?: "Мастер"
        else -> room.operatorName(m.senderId)
    }
}

// ── quoteAuthor() ────────────────────────────────────────────────────────────

private fun quoteAuthor(info: ClubRoomInfo?, room: ChatRoom, model: ChatRoomViewModel, ref: ReplyPreview): String {
    if (info == null) {
        // Without club info, every Master sender is shown as the current user.
        return if (ref.senderType == ChatSenderType.Master) "Вы" else room.operatorName(ref.senderId)
    }
    return when (ref.senderType) {
        ChatSenderType.Master -> if (ref.senderId == Session.currentUserId) "Вы" else room.masterName(ref.senderId) ?: "Мастер"
        ChatSenderType.System -> {
            val a = model.messages.firstOrNull { it.id == ref.id }
            // Club AI messages, and ids not found in the model, fall back to the assistant label.
            val club = if (a != null && !a.isClubAi) a.attachmentMeta?.club else null
            if (club != null) { if (club.label.isBlank()) "Пост" else club.label } else "✨ Ассистент"
        }
        ChatSenderType.Root -> "Администратор"
        ChatSenderType.Manager -> room.operatorName(ref.senderId)
    }
}

// ── sameSenderAt() ────────────────────────────────────────────────────────────

private fun sameSenderAt(
    list: List<ChatMessage>, m: ChatMessage, list2: List<String>, key: String, idx: Int,
): Boolean {
    val other = list.getOrNull(idx) ?: return false
    // System messages other than club AI ones never group with a neighbour.
    if (other.senderType == ChatSenderType.System && !other.isClubAi) return false
    // `list2` is read at the same index as `list`, so it must be at least as long. Otherwise this
    // throws.
    return other.senderId == m.senderId && other.senderType == m.senderType && list2[idx] == key
}

private suspend fun scrollToStart(listState: LazyListState, rows: State<Int>) {
    // Clamps a negative row count to the first item.
    listState.scrollToItem(maxOf(0, rows.value))
}

/**
 * `uptimeMillis` stops during deep sleep, so the deadline is measured in awake time only.
 */
private fun isPinnedToBottom(m: MutableLongState): Boolean = SystemClock.uptimeMillis() < m.longValue

// ── openViewer() ─────────────────────────────────────────────────────────────

private fun openViewer(items: List<TGViewerItem>, selectedState: MutableState<Set<Int>?>, viewerState: MutableState<Int?>, targetId: Int) {
    // Any non-null selection, even an empty one, blocks opening the viewer.
    if (readSelectedIds(selectedState) != null) return
    val idx = items.indexOfFirst { it.id == targetId }
    // An id that is not among the items leaves the viewer closed.
    if (idx >= 0) setViewerIndex(viewerState, idx)
}

// ── jump(messageId) ──────────────────────────────────────────────────────────

// Widens the loaded window so the target message is included, scrolls to its row
// after a frame, and highlights it for a moment.
private fun jump(
    messages: List<ChatMessage>, scope: CoroutineScope, jumpState: MutableIntState,
    rows: List<ChatRow>, listState: LazyListState, base: Int, highlightState: MutableState<Int?>, messageId: Int,
) {
    val idx = messages.indexOfFirst { it.id == messageId }
    if (idx >= 0 && messages.size - idx > readJumpCount(jumpState)) {
        // Widens only when the target lies beyond the current count, adding 20 rows of margin.
        // With 100 messages and the target at index 30, the count becomes 70 + 20 = 90.
        setJumpOffset(jumpState, messages.size - idx + 20)
    }
    scope.launch {
        delay(16)
        val ri = rows.indexOfFirst {
            (it is ChatRow.Message && it.contains(messageId)) || (it is ChatRow.System && it.m.id == messageId) || (it is ChatRow.Post && it.m.id == messageId)
        }
        if (ri >= 0) {
            val info = listState.layoutInfo
            // A negative offset puts the target about a third of the way down the viewport instead
            // of at its top edge. For example, a 1800 px viewport gives -600.
            val offset = -(info.viewportSize.height / 3)
            // Chat rows start after `base` leading items, so the row index is shifted by that
            // amount.
            listState.animateScrollToItem(base + ri, offset)
        }
    }
    setHighlightedId(highlightState, messageId)
    scope.launch {
        delay(1500)
        // Clears the highlight only if it still belongs to this jump, so a later jump's highlight
        // is not cut short by an earlier timer.
        if (readHighlightedId(highlightState) == messageId) setHighlightedId(highlightState, null)
    }
}

// ── orderIdFor() ─────────────────────────────────────────────────────────────

private fun orderIdFor(label: String): Int? {
    // Takes the first "№" followed by at most one whitespace and digits, so "№ 42" gives 42.
    // Yields null when there is no number, the number overflows Int, or no order has that number.
    return Regex("№\\s?(\\d+)").find(label)?.groupValues?.get(1)?.toIntOrNull()
        ?.let { n -> MasterContext.orders.firstOrNull { it.order == n }?.id }
}

// ── openContextMenu() / toggleSelection() ────────────────────────────────────

private fun openContextMenu(feedback: androidx.compose.ui.hapticfeedback.HapticFeedback, ctxOpen: MutableState<Boolean>, ctxMessageId: MutableState<Int?>, m: ChatMessage) {
    feedback.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
    writeCtxOpen(ctxOpen, false)
    setCtxMessageId(ctxMessageId, m.id)
}

private fun toggleSelection(feedback: androidx.compose.ui.hapticfeedback.HapticFeedback, selectedState: MutableState<Set<Int>?>, id: Int) {
    // A null selection counts as empty, so the first toggle starts a selection.
    val current = readSelectedIds(selectedState) ?: emptySet()
    // Removing the last id leaves an empty set, not null.
    val next = if (current.contains(id)) current - id else current + id
    setSelectedIds(selectedState, next)
    feedback.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
}
