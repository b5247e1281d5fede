/*
 * Renders one chat room in Jetpack Compose: a header, an optional pinned bar, a paged message
 * feed, a composer with voice recording, and several sheets, all driven by a ChatRoomViewModel
 * created per room id. ChatRoomView filters the view model's messages into a feed, which is the
 * whole room, only the top-level channel posts, or the comments of one open thread. It keeps the
 * last visibleCount of them and turns them into ChatRow items with messageRows. MessageList draws
 * those rows, then pending texts, outgoing media, the typing bubble and a bottom anchor.
 * Highlight, selection, context menu, viewer index and window size live in remembered state
 * holders created in ChatRoomView and passed to the small read and write helpers. jump and
 * loadAroundMessage first widen visibleCount and then scroll after a 16 ms delay, so the wider
 * window is already composed when the scroll runs.
 */
package ru.renberio.masters.features.chat

import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.Motion
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.SendPill
import ru.renberio.masters.core.ui.design.TGPeerColor
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.support.ChatBackButton
import ru.renberio.masters.features.support.ChatPatternBackground
import ru.renberio.masters.features.support.EmojiPickerSheet
import ru.renberio.masters.features.support.PinnedBar
import ru.renberio.masters.features.support.TypingBubble


// ---------- date helpers ----------

private val dayTitle: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale("ru", "RU"))

/**
 * Turns an ISO timestamp into the day heading used by date rows: "Сегодня" for today's date,
 * "Вчера" for the day before, otherwise the ru-RU "d MMMM" form. A timestamp that
 * ChatTimeFormat.local cannot read gives an empty string, and messageRows then groups it like any
 * other label.
 */
private fun dayLabel(iso: String): String {
    val ld = ChatTimeFormat.local(iso)?.toLocalDate() ?: return ""
    val today = ChatTimeFormat.today()
    // `when` compares the LocalDate by equality, so only an exact match with today or today minus
    // one day picks a word label. For example, if today is the 5th, a message from the 4th becomes
    // "Вчера" and one from the 3rd becomes "3" plus the month name.
    return when (ld) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> ld.format(dayTitle)
    }
}

/**
 * Расширяет содержимое слота на [h] в обе стороны по горизонтали, сохраняя
 * прежнюю layout-ширину слота, и сдвигает его вверх на [top].
 *
 * @param h насколько содержимое выходит наружу с каждой стороны.
 * @param top на сколько содержимое сдвигается вверх и уменьшается высота слота.
 */
private fun Modifier.bleed(h: Dp = 0.dp, top: Dp = 0.dp): Modifier = layout { measurable, constraints ->
    val hPx = h.roundToPx()
    // Both values are rounded to whole pixels once, so the measure width and the placement offset
    // use the same numbers.
    val topPx = top.roundToPx()
    // An unbounded max width stays unbounded. A bounded one grows by both overhangs: with h = 5.dp
    // at density 2, hPx is 10, so a 300 px slot lets the child measure up to 320 px.
    val maxW = if (constraints.hasBoundedWidth) constraints.maxWidth + hPx * 2 else constraints.maxWidth
    // The minimum width also grows by the same inset, so a child forced to fill the slot is forced
    // to fill the widened width instead.
    val minW = constraints.minWidth
    // The inset covers both sides together; it is added when measuring and subtracted again when
    // reporting the slot size.
    val inset = hPx * 2
    // Дочерний элемент измеряется с шириной, увеличенной на оба выступа.
    val child = measurable.measure(
        constraints.copy(
            minWidth = (minW + inset),
            maxWidth = maxW,
        ),
    )
    // The reported width removes the overhangs again, so a child measured at 320 px leaves a 300
    // px slot and spills 10 px past each side. coerceAtLeast(0) keeps the size valid when the
    // child is narrower than the inset.
    val outW = (child.width - inset).coerceAtLeast(0)
    // Высота слота уменьшается на top.
    val outH = (child.height - topPx).coerceAtLeast(0)
    // Placing at negative coordinates draws the child outside the slot's own bounds, and the
    // parent still lays out siblings by the smaller slot size.
    layout(outW, outH) {
        // Сдвигаем дочерний элемент влево на hPx и вверх на topPx.
        child.place(-hPx, -topPx)
    }
}

/**
 * These one-line accessors only read or write a holder's value. Reading `.value` during
 * composition subscribes the calling scope, so it recomposes when the holder changes.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Same read and write pattern as readFlag and writeFlag.
 */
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

private fun readVisibleCount(state: MutableIntState): Int = state.intValue

/**
 * Unlike its private neighbours, this reader is internal, so other files of the module can call
 * it.
 */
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

/**
 * Returns the callback currently stored for permission results; the launcher's result handler in
 * ChatRoomView calls whatever this returns when the system answers.
 */
private fun readPermissionCallback(state: MutableState<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

/**
 * Used as the recorder's requestPermissions hook. Only one callback is kept in state, so a request
 * launched before the previous one has answered replaces the earlier callback.
 */
private fun launchPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    state: MutableState<(Boolean) -> Unit>,
    perms: Array<String>,
    cb: (Boolean) -> Unit,
) {
    // The callback must be stored before launching, because the result arrives later through the
    // launcher and is routed to whatever callback is stored at that moment.
    setPermissionCallback(state, cb)
    launcher.launch(perms)
}

// Refreshes the model whenever the screen comes back to the foreground; the first resume is skipped.
private fun observeResume(
    lifecycle: androidx.lifecycle.Lifecycle,
    model: ChatRoomViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // `first` is captured by this observer only. Each run of the surrounding DisposableEffect, for
    // example after a new lifecycle owner or view model, starts again with the skip armed.
    var first = true
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        if (first) { first = false; return@LifecycleEventObserver }
        model.refreshOnForeground()
    }
    // When an observer is added to a lifecycle that is already resumed, androidx dispatches the
    // missed events up to the current state, including ON_RESUME. The skipped first resume
    // therefore swallows that catch-up event rather than a real return from background.
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a screen that has left composition from refreshing
    // its view model.
    return scope.onDispose { lifecycle.removeObserver(observer) }
}

private fun readReplyTarget(state: MutableState<Int?>): Int? = state.value

/**
 * The count shown on a post is the larger of the server badge and the number of comments already
 * loaded locally. For example, a badge of 3 with 5 loaded shows 5; with no club metadata and
 * nothing loaded it is 0.
 */
internal fun commentsFor(map: Map<Int, List<ChatMessage>>, m: ChatMessage): Int {
    val badge = m.attachmentMeta?.club?.comments ?: 0
    val loaded = map[m.id]?.size ?: 0
    return maxOf(badge, loaded)
}

// ── authorName() ─────────────────────────────────────────────────────────────

internal fun authorName(model: ChatRoomViewModel, room: ChatRoom, m: ChatMessage): String {
    // Branch order decides the label: club AI first, then root, then another master's message.
    // Everything else falls through to operatorName, including the current user's own master
    // messages, since isMine makes the third branch fail.
    return when {
        m.isClubAi -> "✨ Ассистент"
        m.senderType == ChatSenderType.Root -> "Администратор"
        m.senderType == ChatSenderType.Master && !model.isMine(m) -> room.masterName(m.senderId) ?: "Мастер"
        else -> room.operatorName(m.senderId)
    }
}

// ── quoteAuthor() ────────────────────────────────────────────────────────────

private fun quoteAuthor(info: ClubRoomInfo?, room: ChatRoom, model: ChatRoomViewModel, ref: ReplyPreview): String {
    // Outside a club room (info is null), any quote sent by a master is labelled "Вы", because
    // only the current master and operators talk there; every other sender goes to operatorName.
    if (info == null) {
        return if (ref.senderType == ChatSenderType.Master) "Вы" else room.operatorName(ref.senderId)
    }
    // `when` over the sender type has no else branch, so every ChatSenderType value must appear
    // here for this to compile.
    return when (ref.senderType) {
        ChatSenderType.Master -> if (ref.senderId == Session.currentUserId) "Вы" else room.masterName(ref.senderId) ?: "Мастер"
        // A system quote is looked up among the loaded messages by id. A non-AI club post gives
        // its label, or "Пост" when the label is blank. Anything else, including a quoted message
        // that is not loaded, is labelled as the assistant.
        ChatSenderType.System -> {
            val a = model.messages.firstOrNull { it.id == ref.id }
            val club = if (a != null && !a.isClubAi) a.attachmentMeta?.club else null
            if (club != null) { if (club.label.isBlank()) "Пост" else club.label } else "✨ Ассистент"
        }
        ChatSenderType.Root -> "Администратор"
        ChatSenderType.Manager -> room.operatorName(ref.senderId)
    }
}

// ── sameSenderAt() ────────────────────────────────────────────────────────────

private fun sameSenderAt(
    list: List<ChatMessage>, m: ChatMessage, dayKeys: List<String>, key: String, idx: Int,
): Boolean {
    // An index outside the list, -1 for the first message or size for the last, returns false
    // through getOrNull. So the first message of a list always gets a gap and the last always gets
    // a tail.
    val other = list.getOrNull(idx) ?: return false
    // A non-AI system message breaks any run: the neighbour of a system row never counts as the
    // same sender.
    if (other.senderType == ChatSenderType.System && !other.isClubAi) return false
    // `dayKeys` is read at the same index as `list`, so it must be at least as long. Otherwise this
    // throws.
    return other.senderId == m.senderId && other.senderType == m.senderType && dayKeys[idx] == key
}

/**
 * Jumps without animation to the item whose index equals the state's current value; negative
 * values are clamped to 0.
 */
private suspend fun scrollToStart(listState: LazyListState, rows: State<Int>) {
    listState.scrollToItem(maxOf(0, rows.value))
}

/**
 * The long holds a deadline in uptime milliseconds, and the list counts as pinned until
 * SystemClock.uptimeMillis passes it; a value of 0 or any past time means not pinned.
 */
private fun isPinnedToBottom(m: MutableLongState): Boolean = SystemClock.uptimeMillis() < m.longValue

// ── openViewer() ─────────────────────────────────────────────────────────────

private fun openViewer(items: List<TGViewerItem>, selectedState: MutableState<Set<Int>?>, viewerState: MutableState<Int?>, targetId: Int) {
    // A non-null selection set, even an empty one, means selection mode is on; taps then select
    // rather than open media.
    if (readSelectedIds(selectedState) != null) return
    // The viewer index is a position in the items list, not a message id. An id missing from the
    // list, such as expired media filtered out in ChatRoomView, leaves the viewer closed.
    val idx = items.indexOfFirst { it.id == targetId }
    if (idx >= 0) setViewerIndex(viewerState, idx)
}

// ── jump(messageId) ──────────────────────────────────────────────────────────

// Widens the loaded window so the target message is included, scrolls to its row
// after a frame, and highlights it for a moment.
private fun jump(
    messages: List<ChatMessage>, scope: CoroutineScope, visibleCount: MutableIntState,
    rows: List<ChatRow>, listState: LazyListState, base: Int, highlightState: MutableState<Int?>, messageId: Int,
) {
    // If the target lies further from the end than the window reaches, the window is widened to
    // include it plus 20 older messages. For example, with 500 messages and the target at index
    // 350, it is 150 from the end; a window of 100 becomes 170. A target not found (idx −1) leaves
    // the window as it is.
    val idx = messages.indexOfFirst { it.id == messageId }
    if (idx >= 0 && messages.size - idx > readVisibleCount(visibleCount)) {
        setVisibleCount(visibleCount, messages.size - idx + 20)
    }
    // The scroll waits one frame of about 16 ms, so the recomposition triggered by the widened
    // window can run before the row index is searched.
    scope.launch {
        delay(16)
        // A message id can sit in an ordinary or album row (checked with contains), a system row,
        // or a channel post row; other row types never match.
        val ri = rows.indexOfFirst {
            (it is ChatRow.Message && it.contains(messageId)) || (it is ChatRow.System && it.m.id == messageId) || (it is ChatRow.Post && it.m.id == messageId)
        }
        if (ri >= 0) {
            val info = listState.layoutInfo
            // The negative offset lands the item a third of the way down the viewport instead of
            // at the top edge. For example, a 1200 px viewport gives −400, so the row is placed
            // 400 px below the top.
            val offset = -(info.viewportSize.height / 3)
            // `base` shifts the row index past the "earlier messages" button, which occupies list
            // index 0 when it is present.
            listState.animateScrollToItem(base + ri, offset)
        }
    }
    // The highlight is set at once, before the delayed scroll, so the bubble is already tinted
    // when it scrolls into view.
    setHighlightedId(highlightState, messageId)
    scope.launch {
        // After 1.5 s the highlight is cleared only if it still names this message; a later jump
        // that highlighted another id keeps its own highlight.
        delay(1500)
        if (readHighlightedId(highlightState) == messageId) setHighlightedId(highlightState, null)
    }
}

// ── orderIdFor() ─────────────────────────────────────────────────────────────

private fun orderIdFor(label: String): Int? {
    // Takes the digits after "№", with at most one whitespace between them, as a public order
    // number and maps it to the internal id of the matching order in MasterContext.orders. No
    // match, no digits, or a number too large for Int gives null. For example, "№ 1234" finds the
    // order whose `order` is 1234 and returns its id.
    return Regex("№\\s?(\\d+)").find(label)?.groupValues?.get(1)?.toIntOrNull()
        ?.let { n -> MasterContext.orders.firstOrNull { it.order == n }?.id }
}

// ── openContextMenu() / toggleSelection() ────────────────────────────────────

private fun openContextMenu(feedback: androidx.compose.ui.hapticfeedback.HapticFeedback, ctxOpen: MutableState<Boolean>, ctxMessageId: MutableState<Int?>, m: ChatMessage) {
    // The long-press buzz comes first, then the menu state is written.
    feedback.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
    // ChatRoomView builds the context menu only while ctxOpen is true and ctxMessageId names a
    // loaded message; this helper writes false to the flag and records the id.
    writeCtxOpen(ctxOpen, false)
    setCtxMessageId(ctxMessageId, m.id)
}

private fun toggleSelection(feedback: androidx.compose.ui.hapticfeedback.HapticFeedback, selectedState: MutableState<Set<Int>?>, id: Int) {
    // A null selection counts as empty, so the first toggle enters selection mode with one id.
    // Removing the last id leaves an empty set rather than null, so selection mode stays on until
    // "Отмена" or a copy writes null.
    val current = readSelectedIds(selectedState) ?: emptySet()
    val next = if (current.contains(id)) current - id else current + id
    setSelectedIds(selectedState, next)
    // A lighter haptic than the long press marks each toggle.
    feedback.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
}

// Lays out a single message bubble: the author line, the reply quote, the
// attachments, the text with its time and state, and the reaction row.
@Composable
internal fun BubbleContent(
        model: ChatRoomViewModel,
        colors: MColors,
        maxBubbleWidth: Int,
        haptics: HapticFeedback,
        highlightedId: MutableState<Int?>,
        showActions: MutableState<Boolean>,
        actionTarget: MutableState<Int?>,
        revealed: MutableState<Set<Int>>,
        viewerItems: List<TGViewerItem>,
        room: ChatRoom,
        dedupeQuotes: Boolean,
        quoteAboveId: MutableState<Int?>,
        onOpenOrder: (Int) -> Unit,
        messages: List<ChatMessage>,
        scope: CoroutineScope,
        rows: List<ChatRow>,
        listState: LazyListState,
        base: Int,
        clubInfo: ClubRoomInfo?,
        visibleCount: MutableIntState,
        selectedIds: MutableState<Set<Int>?>,
        viewerIndex: MutableState<Int?>,
        msg: ChatMessage,
        showTail: Boolean,
        showAuthorName: Boolean = false,
        interactive: Boolean = true,
        albumMedia: List<ChatMessage>? = null,
    ) {
        // Every long-press handler in the bubble writes the message id to actionTarget and sets
        // showActions. Taps on quotes, photos and videos share the highlight, selection and viewer
        // holders passed in by the caller.
        val album = albumMedia

        // own message → outgoing style
        val mine = model.isMine(msg)
        // album: text comes from the first piece with a caption, time and
        // read state from the last piece
        val caption = album?.firstOrNull { it.message.isNotBlank() } ?: msg
        // For an album [a (no text), b ("hi"), c], the caption comes from b while the time and
        // read state come from c; without an album both are the message itself.
        val metaMsg = album?.lastOrNull() ?: msg
        val meta = if (mine) colors.bubbleOutMeta else colors.bubbleInMeta
        // The quote tint also colours the reaction chips below, so incoming and outgoing bubbles
        // each keep one accent.
        val quoteTint = if (mine) colors.quoteOut else colors.accent1

        // The interaction source is remembered once per bubble. With indication = null, taps on
        // the bubble draw no ripple.
        val bleedInteraction = remember { MutableInteractionSource() }

        // the whole bubble takes a tap (reveals spoilers) and a long-press
        // (opens the message actions)
        val longPress = remember(haptics, msg) {
            {
                // Remembered per haptics and message, so the lambda handed to combinedClickable
                // stays the same object across recompositions of the same message.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                actionTarget.value = msg.id
                showActions.value = true
            }
        }

        // The tap only reveals when the caption has spoiler entities. Revealed ids accumulate in
        // the shared set, so a revealed spoiler stays visible while this state lives.
        val tapToR = remember(caption) {
            { if (RichText.hasSpoiler(caption.entities)) revealed.value = revealed.value + caption.id }
        }
        // the highlighted message keeps the accent highlight
        val bubbleWidth = maxBubbleWidth * 0.82f
        // Reading highlightedId here recomposes the bubble when the highlight moves, and the accent is
        // passed only for the matching id.
        val selectedId = highlightedId.value
        // The bubble is capped at 82% of maxBubbleWidth, which the caller takes from the screen
        // width in dp; for example, 400 gives 328 dp. The highlight accent is passed to
        // bubbleBackground only when the highlighted id is this message's id.
        Column(
            modifier = Modifier
                .widthIn(max = bubbleWidth.dp)
                .bubbleBackground(
                    if (mine) colors.bubbleOut else colors.bubbleIn,
                    mine,
                    showTail,
                    showAuthorName,
                    if (selectedId == msg.id) colors.accent1 else null,
                )
                .then(if (interactive) Modifier.combinedClickable(interactionSource = bleedInteraction, indication = null, onClick = tapToR, onLongClick = longPress) else Modifier)
                .padding(start = 11.dp, end = 9.dp, top = 6.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // incoming bubbles may name the author above the quote
            if (!mine && showAuthorName) {
                // The name uses the AI colour for assistant messages and otherwise a colour picked
                // by TGPeerColor from the sender id, so one sender keeps one colour.
                Text(
                    authorName(model, room, msg),
                    style = mFont(
                        14f,
                        FontWeight.SemiBold,
                        if (msg.isClubAi) Club.aiColor else TGPeerColor.name(msg.senderId),
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // With dedupeQuotes on, a quote of the message given by quoteAboveId is dropped. In a
            // thread the caller passes the open post there, so replies to the post itself do not
            // repeat it.
            msg.replyToPreview?.takeIf { !dedupeQuotes || it.id != quoteAboveId.value }?.let { qr ->
                val quoteTap = if (interactive) {
                    val qInteraction = remember { MutableInteractionSource() }
                    val qLong = remember(haptics, msg) {
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            actionTarget.value = msg.id
                            showActions.value = true
                        }
                    }
                    val qClick = remember(qr, onOpenOrder, messages, scope, rows, listState, base) {
                        {
                            // A quote of a system message first tries to open the order number
                            // found in its text. Only when no known order matches does it fall
                            // back to jumping to the quoted message; other quotes always jump.
                            if (qr.senderType == ChatSenderType.System) {
                                orderIdFor(qr.message)?.let(onOpenOrder)
                                    ?: jump(messages, scope, visibleCount, rows, listState, base, highlightedId, qr.id)
                            } else {
                                jump(messages, scope, visibleCount, rows, listState, base, highlightedId, qr.id)
                            }
                        }
                    }
                    Modifier.combinedClickable(interactionSource = qInteraction, indication = null, onClick = qClick, onLongClick = qLong)
                } else Modifier
                QuoteView(quoteAuthor(clubInfo, room, model, qr), qr.snippet, quoteTint, quoteTap)
            }
            // A single photo is drawn only outside albums and only when a URL is present; album
            // photos are drawn by the grid below instead.
            if (album == null && msg.attachmentType == ChatAttachmentType.Image && msg.attachmentUrl != null) {
                val photoTap = if (interactive) {
                    val iInteraction = remember { MutableInteractionSource() }
                    val iLong = remember(haptics, msg) {
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            actionTarget.value = msg.id
                            showActions.value = true
                        }
                    }
                    val iClick = remember(viewerItems, msg) { { openViewer(viewerItems, selectedIds, viewerIndex, msg.id) } }
                    Modifier.combinedClickable(interactionSource = iInteraction, indication = null, onClick = iClick, onLongClick = iLong)
                } else Modifier
                // The photo bleeds 5 dp into each side padding and 2 dp into the top padding, so
                // it reaches the bubble edges while the bubble keeps its width.
                TGPhoto(
                    url = msg.attachmentUrl,
                    meta = msg.attachmentMeta,
                    maxWidthDp = 200f,
                    cornerRadius = 12.dp,
                    // media bleeds towards the bubble edges
                    modifier = Modifier.bleed(h = 5.dp, top = 2.dp).then(photoTap),
                )
            }
            // photo album: one grid, the caption sits below in the text column
            if (album != null) {
                // The grid is capped at 220 dp or the bubble width minus 16, whichever is smaller.
                // For example, a 328 dp bubble gives 220, and a 200 dp bubble gives 184.
                ChatAlbumGrid(
                    items = album,
                    maxWidth = min(220f, bubbleWidth - 16f).dp,
                    onOpen = if (interactive) remember(viewerItems) { { id: Int -> openViewer(viewerItems, selectedIds, viewerIndex, id) } } else null,
                    onLongPress = if (interactive) remember(haptics, msg) {
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            actionTarget.value = msg.id
                            showActions.value = true
                        }
                    } else null,
                    modifier = Modifier.bleed(h = 5.dp, top = 2.dp),
                )
            }

            // An expired video shows the placeholder row, which has no tap handler, instead of the
            // tile.
            if (album == null && msg.attachmentType == ChatAttachmentType.Video) {
                if (msg.mediaExpired) {
                    ExpiredMediaRow(ChatAttachmentType.Video, meta)
                } else {
                    // video tile bleeds like a photo; a tap opens the viewer
                    val vTap = if (interactive) {
                        val vInteraction = remember { MutableInteractionSource() }
                        val vLong = remember(haptics, msg) {
                            {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                actionTarget.value = msg.id
                                showActions.value = true
                            }
                        }
                        val vClick = remember(viewerItems, msg) { { openViewer(viewerItems, selectedIds, viewerIndex, msg.id) } }
                        Modifier.combinedClickable(interactionSource = vInteraction, indication = null, onClick = vClick, onLongClick = vLong)
                    } else Modifier
                    ChatVideoBubble(
                        msg = msg,
                        maxWidthDp = 200f,
                        modifier = Modifier.bleed(h = 5.dp, top = 2.dp).then(vTap),
                    )
                }
            }
            // audio file bubble; voice notes use VoiceMessageView below
            if (msg.attachmentType == ChatAttachmentType.Audio) {
                // Audio files are drawn whether or not the message belongs to an album; an expired
                // file shows the same kind of placeholder as video.
                if (msg.mediaExpired) {
                    ExpiredMediaRow(ChatAttachmentType.Audio, meta)
                } else {
                    ChatAudioFileView(
                        msg,
                        accentColor = if (mine) colors.quoteOut else colors.accent1,
                        metaColor = meta,
                    )
                }
            }
            // A voice note without a URL draws nothing here, and its text and time still render
            // below.
            if (msg.attachmentType == ChatAttachmentType.Voice && msg.attachmentUrl != null) {
                VoiceMessageView(msg.attachmentUrl)
            }

            // The circle view receives the circle metadata, which may be null when the message has
            // none.
            if (msg.attachmentType == ChatAttachmentType.Circle) {
                Box(modifier = Modifier.padding(vertical = 2.dp), contentAlignment = Alignment.TopStart) {
                    CircleMessageView(circle = msg.attachmentMeta?.circle)
                }
            }

            // time and delivery state render inline with the text
            MessageTextWithMeta(
                text = caption.message,
                entities = caption.entities,
                revealed = revealed.value.contains(caption.id),
                time = ChatTimeFormat.short(metaMsg.sendedAt),
                edited = caption.isEdited,
                state = if (mine) {
                    // Only own messages get a delivery state: Read when the last piece is read,
                    // otherwise Delivered. Incoming bubbles pass null and show no ticks.
                    when {
                        metaMsg.isRead -> MessageState.Read
                        else -> MessageState.Delivered
                    }
                } else null,
                metaColor = meta,
            )

            // reaction chips, own reaction filled solid
            if (msg.reactions.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per reaction, in the order the message lists them.
                    for (r in msg.reactions) {
                        val active = model.isMyReaction(r)
                        // The trailing Unit makes the remembered lambda a () -> Unit, which
                        // clickable expects, whatever react returns.
                        val reactionClick = remember(model, msg, r) { { model.react(msg, r.emoji); Unit } }
                        // Own reactions get the solid tint with white text; others get the tint at
                        // 16% alpha with tinted text. Chips stay visible when the bubble is not
                        // interactive but ignore taps.
                        Text(
                            text = "${r.emoji} ${r.count}",
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(
                                if (active) quoteTint else quoteTint.copy(alpha = 0.16f),
                            )
                                .clickable(enabled = interactive, onClick = reactionClick)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            style = mFont(13f, FontWeight.SemiBold, if (active) Color.White else quoteTint),
                        )
                    }
                }
            }
        }
    }

// Лента переписки: кнопка загрузки ранних сообщений, строки чата, ожидающие
// отправки тексты и медиа, индикатор набора и якорь в самом низу списка.
@Composable
private fun MessageList(
    listState: LazyListState,
    canPaginateHead: Boolean,
    onLoadEarlier: () -> Unit,
    rows: List<ChatRow>,
    pendingTexts: List<ChatRoomViewModel.PendingText>,
    pendingMedia: List<ChatRoomViewModel.OutgoingMedia>,
    onCancelMedia: (ChatRoomViewModel.OutgoingMedia) -> Unit,
    showTyping: Boolean,
    renderRow: @Composable (ChatRow) -> Unit
) {
    // List order decides the indices that ChatRoomView computes: optional earlier button, chat
    // rows, pending texts, outgoing media, optional typing bubble, then the bottom anchor.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // chatRoomLazyContent gets empty message and photo lists here. What it adds is the
        // optional load-earlier button and one item per row.
        chatRoomLazyContent(canPaginateHead, emptyList<ChatMessage>(), rows, emptyList<TGViewerItem>(), false, onLoadEarlier, renderRow, {}, this)
        // LazyColumn keys must be unique across all items. The "p-" and "o-" prefixes keep a
        // pending text and an outgoing media item with the same numeric id from colliding.
        items(pendingTexts, key = { "p-${it.id}" }) { p ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text(
                    text = p.text,
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                            RoundedCornerShape(14.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
        // Each outgoing item gets its own cancel action, forwarded to the caller with that item.
        items(pendingMedia, key = { "o-${it.id}" }) { item ->
            OutgoingMediaBubble(item, onCancel = { onCancelMedia(item) })
        }
        // The typing bubble takes one list slot only while shown; ChatRoomView counts this same
        // condition when it computes the bottom index.
        if (showTyping) {
            item(key = "typing") {
                Box(Modifier.padding(start = 10.dp, top = 4.dp)) { TypingBubble() }
            }
        }
        // The 1 dp anchor is always the last item. ChatRoomView's bottomIndex (base + rows +
        // pending + outgoing + typing) is exactly its index, so scrolling there shows the newest
        // content.
        item(key = "chat-bottom-anchor") {
            androidx.compose.foundation.layout.Spacer(Modifier.height(1.dp))
        }
    }
}

/**
 * Setters for the remembered holders; each write makes the composables that read that holder
 * recompose.
 */
private fun setPickedMedia(target: MutableState<List<PickedChatMedia>>, value: List<PickedChatMedia>) { target.value = value }

private fun setPendingIndex(target: MutableState<Int?>, value: Int?) { target.value = value }

private fun setMenuIndex(target: MutableIntState, value: Int) { target.intValue = value }

private fun setScrollIndex(target: MutableIntState, value: Int) { target.intValue = value }

private fun setCountIndex(target: MutableIntState, value: Int) { target.intValue = value }

private fun setTimeMillis(target: MutableLongState, value: Long) { target.longValue = value }

private fun setSelectedIds(target: MutableState<Set<Int>?>, value: Set<Int>) { target.value = value }

private fun setPageIndex(target: MutableState<Int?>, value: Int?) { target.value = value }

private fun setAnchorIndex(target: MutableState<Int?>, value: Int?) { target.value = value }

private fun setHighlightedIds(target: MutableState<Set<Int>>, value: Set<Int>) { target.value = value }

private fun setSelectedMediaIds(target: MutableState<Set<Int>>, value: Set<Int>) { target.value = value }

private fun setPendingAction(target: MutableState<((Boolean) -> Unit)?>, value: ((Boolean) -> Unit)?) { target.value = value }

private fun setDialogIndex(target: MutableState<Int?>, value: Int?) { target.value = value }

private fun readBoolean(value: State<Boolean>): Boolean = value.value

private fun readString(value: State<String>): String = value.value

private fun setInputText(target: MutableState<String>, value: String) { target.value = value }

private fun readFloat(value: State<Float>): Float = value.value

/**
 * This and the four variants below all forward to openContextMenu with the same arguments.
 */
private fun bubbleMenuOpen(message: ChatMessage, feedback: HapticFeedback, state: MutableState<Boolean>, state1: MutableState<Int?>) { openContextMenu(feedback, state, state1, message) }

private fun bubbleMenuOpenFirst(
    message: ChatMessage,
    feedback: HapticFeedback,
    state: MutableState<Boolean>,
    state1: MutableState<Int?>
) { openContextMenu(feedback, state, state1, message) }

private fun bubbleMenuOpenSecond(message: ChatMessage, feedback: HapticFeedback, state: MutableState<Boolean>, state1: MutableState<Int?>) { openContextMenu(feedback, state, state1, message) }

private fun bubbleMenuOpenThird(
    message: ChatMessage,
    feedback: HapticFeedback,
    state: MutableState<Boolean>,
    state1: MutableState<Int?>
) { openContextMenu(feedback, state, state1, message) }

private fun bubbleMenuOpenFourth(message: ChatMessage, feedback: HapticFeedback, state: MutableState<Boolean>, state1: MutableState<Int?>) { openContextMenu(feedback, state, state1, message) }

/**
 * Only the emoji is forwarded; the count and other fields of the reaction are not used.
 */
private fun reactToMessage(model: ChatRoomViewModel, message: ChatMessage, it: MessageReaction) { model.react(message, it.emoji) }

/**
 * Either a 34 dp avatar or an empty spacer of the same width, then an 8 dp gap. Bubbles in a run
 * that show no avatar therefore line up with the one that does, 42 dp from the edge.
 */
@Composable
internal fun avatar(model: ChatRoomViewModel, room: ChatRoom, message: ChatMessage, showAvatar: Boolean) {
    if (showAvatar) {
        when {
            message.isClubAi -> ClubAiAvatar(34.dp)
            else -> TGAvatar(authorName(model, room, message), message.senderId, 34.dp)
        }
    } else {
        Spacer(Modifier.width(34.dp))
    }
    Spacer(Modifier.width(8.dp))
}

/**
 * A rounded dark pill with white text, used for the date rows of the feed.
 */
@Composable
private fun datePill(colors: MColors, s: String, modifier: Modifier = Modifier) {
    Text(
        s,
        modifier
            .clip(RoundedCornerShape(50))
            .background(colors.chatOverlay)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        style = mFont(13.5f, FontWeight.SemiBold, Color.White),
    )
}

// Bubbles whose id is missing from a known set start hidden and animate in.
@Composable
private fun entrance(modifier: Modifier, state: MutableState<Set<Int>?>, id: Int, alignEnd: Boolean): Modifier {
    // A null set means the history is still loading, so nothing starts hidden. Once it holds the
    // ids seen at load time, only ids outside it start at progress 0.
    val set = readEntranceIds(state)
    val startsHidden = set != null && !set.contains(id)
    // The progress is remembered per id, so an entrance that has finished is not replayed when the
    // row recomposes.
    val progress = remember(id) { Animatable(if (startsHidden) 0f else 1f) }
    // The effect runs once per id. A bubble that already starts at 1 skips the animation.
    LaunchedEffect(id) {
        if (progress.value < 1f) progress.animateTo(1f, Motion.spring())
    }
    // The block reads progress.value when the layer is drawn, so each animation frame updates the
    // layer without recomposing.
    val block: GraphicsLayerScope.() -> Unit = remember(progress, alignEnd) {
        {
            alpha = progress.value
            // At progress 0 the bubble is transparent, 14 dp lower and scaled to 0.96. At 0.5 it
            // is half opaque, 7 dp lower and at 0.98. At 1 it is opaque, in place and full size.
            translationY = 14.dp.toPx() * (1 - progress.value)
            val f = 0.96f + 0.04f * progress.value
            scaleX = f
            scaleY = f
            // alignEnd pins the pivot to the bottom-right corner, otherwise bottom-left.
            transformOrigin = TransformOrigin(if (alignEnd) 1f else 0f, 1f)
        }
    }
    // The block is handed to graphicsLayer rather than fixed values, which keeps the per-frame
    // reads inside the layer.
    return modifier.graphicsLayer(block)
}

private fun startCallWith(s: String, participant: ChatParticipant, room: ChatRoom) {
    // Nothing happens when ChatHooks.startCall is null. Otherwise the hook gets the string, the
    // participant id and the name resolved by operatorName.
    ChatHooks.startCall?.invoke(s, participant.id, room.operatorName(participant.id))
}

/**
 * The pair id is passed on only when the club has one.
 */
private fun passClubPair(function: (Int) -> Unit, info: ClubRoomInfo) { info.pair?.let(function) }

private fun passOrderId(function: (Any?) -> Unit, order: Order) { function(order.id) }

private fun loadAroundMessage(
    feed: List<ChatMessage>,
    scope: CoroutineScope,
    visibleCount: MutableIntState,
    rows: State<List<ChatRow>>,
    listState: LazyListState,
) {
    // The anchor is the oldest message currently shown. For example, with a feed of 250 and a
    // window of 100 it is index 150. This runs only while the feed is longer than the window, so
    // the index is at least 1; coerceIn keeps it inside the list.
    val id = feed[(feed.size - readIndex(visibleCount)).coerceIn(0, feed.lastIndex)].id
    // The window grows by PAGE, 100 messages, per press of the earlier button.
    writeIndex(visibleCount, readIndex(visibleCount) + PAGE)
    scope.launch {
        // Rows are read after a frame, once the wider window is composed.
        delay(16)
        // `rows` is a State here, not a list, so the value read after the delay is the recomposed
        // list that already holds the older messages. The anchor id is handed to scrollToAnchor
        // with it.
        scrollToAnchor(rows.value, listState, id)
    }
}

private fun readText(state: MutableState<String>): String { return state.value }

private fun copySelectedMessages(
    model: ChatRoomViewModel,
    manager: ClipboardManager,
    state: MutableState<Set<Int>?>,
) {
    // The copied text follows the order of model.messages, not the order of selection. A null
    // selection copies nothing but still shows the toast.
    val selected = readSelectedIds(state) ?: setOf()
    manager.setText(AnnotatedString(model.messages.filter { it.id in selected }.map {
        // A message with empty text is replaced by a bracketed label for its attachment type.
        // Types without a label become empty strings and are filtered out. For example, "a" plus a
        // photo without text gives "a", a blank line, then "[Фото]".
        it.message.ifEmpty {
            when (it.attachmentType) {
                ChatAttachmentType.Image -> "[Фото]"
                ChatAttachmentType.Voice -> "[Голосовое]"
                ChatAttachmentType.Circle -> "[Кружок]"
                ChatAttachmentType.Video -> "[Видео]"
                ChatAttachmentType.Audio -> "[Аудио]"
                else -> ""
            }
        }
    }.filter { it.isNotEmpty() }.joinToString("\n\n")))
    MasterToast.show("Скопировано")
    // Writing null ends selection mode after every copy, including the single-message copy from
    // the context menu.
    writeSelectedIds(state, null)
}

private fun selectParticipant(function: (DmContact) -> Unit, state: MutableState<Boolean>, user: ChatParticipant) {
    // The sheet is hidden before the contact is handed on.
    setVisibleState(state, false)
    // A root participant is sent with the role "root", and every other participant as "manager".
    function(DmContact(user.id, if (user.role == ChatSenderType.Root) "root" else "manager", participantName(user)))
}

// ── state helpers ────────────────────────────────────────────────────────────

private fun setPermissionCallback(state: MutableState<(Boolean) -> Unit>, cb: (Boolean) -> Unit) { state.value = cb }

private fun setViewerIndex(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setVisibleCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun setHighlightedId(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setCtxMessageId(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun writeSelectedIds(state: MutableState<Set<Int>?>, value: Set<Int>?) { state.value = value }

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun writeIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun setVisibleState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEntranceIds(state: MutableState<Set<Int>?>): Set<Int>? = state.value

/**
 * Sets the requested order id; roomScreen watches this holder and forwards the id to its
 * onOpenOrder.
 */
internal fun openOrder(state: MutableState<Int?>, id: Int) { state.value = id }

/**
 * Кнопка ассистента под сообщением о заявке [orderId]: «late» открывает выбор минут
 * ([lateChooser], заявка и кнопка — в [lateTarget]), остальные сразу отправляют ответ.
 */
internal fun runAssistantButton(
    button: AttachmentMeta.AssistantButton,
    busy: MutableState<Boolean>,
    lateChooser: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    scope: CoroutineScope,
    lateTarget: MutableState<Map<String, Any?>>,
    orderId: Int,
) {
    // While an answer is being sent, presses are ignored.
    if (busy.value) return
    if (button.id == "late") {
        // The chooser needs both the order and the button later, so they are stored in a
        // string-keyed map; ChatRoomView reads them back with safe casts.
        lateTarget.value = mapOf("orderId" to orderId, "button" to button)
        lateChooser.value = true
    } else answerAttendance(scope, busy, sent, orderId, button, null)
}

/** POST /dispatch/attendance/{id}/answer; ответ запоминается в [AttendanceAnswers]. */
private fun answerAttendance(
    scope: CoroutineScope, busy: MutableState<Boolean>, sent: MutableState<Boolean>,
    orderId: Int, button: AttachmentMeta.AssistantButton, minutes: Int?,
) {
    // busy is set before the coroutine starts, so the buttons are disabled on the next frame, not
    // after the request begins.
    busy.value = true
    scope.launch {
        try {
            MasterExtrasApi.attendanceAnswer(orderId, button.id, minutes)
            // The stored answer is the button title, with " · N мин" appended when minutes were
            // chosen. For example, minutes 20 gives the title followed by "· 20 мин". SystemRow
            // shows this text instead of the buttons once it is stored.
            AttendanceAnswers.set(orderId, if (minutes != null) "${button.title} · $minutes мин" else button.title)
            sent.value = true
        } catch (e: Exception) {
            // Cancellation is rethrown so cancelling the scope still stops the coroutine; other
            // failures only show a toast with the server message or the fallback text.
            if (e is CancellationException) throw e
            MasterToast.show(serverMessage(e, "Не удалось отправить ответ"), false)
        }
        // Reached after success and after a reported failure, so buttons become active again
        // either way.
        busy.value = false
    }
}

/** Кнопка ранних сообщений и строки ленты (renderRow — [itemContent]). */
@Suppress("UNCHECKED_CAST")
internal fun chatRoomLazyContent(
    enabled: Boolean, messages: List<*>, rows: List<*>, photos: List<*>, inThread: Boolean,
    onClick: Function0<*>, itemContent: @Composable (ChatRow) -> Unit, onOpen: Function1<*, *>, lazyListScope: LazyListScope,
): Any? {
    // Adds the load-earlier button when enabled, then one item per row keyed by the row's key, and
    // returns Unit.
    val renderRow = itemContent
    with(lazyListScope) {
            if (enabled) {
                item(key = "earlier") {
                    TextButton(
                        onClick = { onClick() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Загрузить более ранние сообщения") }
                }
            }
            // The cast is unchecked, so `rows` must really hold ChatRow values. The key lambda
            // also requires every row key to be unique within the list.
            items(rows as List<ChatRow>, key = { it.key }) { row -> renderRow(row) }
    }
    return Unit
}

// ── rows ─────────────────────────────────────────────────────────────────────

/** Строки ленты: даты, «непрочитанные», системные, сообщения (альбомы — одной строкой). */
private fun messageRows(list: List<ChatMessage>, unreadAnchorId: Int?): List<ChatRow> {
    // Day labels are computed once per message up front; the loop and sameSenderAt both index into
    // them by the same position.
    val days = list.map { dayLabel(it.sendedAt) }
    val out = ArrayList<ChatRow>()
    var i = 0
    while (i < list.size) {
        val m = list[i]
        // A date row opens the list and appears wherever the label changes from the previous
        // message.
        if (i == 0 || days[i] != days[i - 1]) out += ChatRow.Date(days[i])
        // The unread divider goes right before the anchor message, after any date row for that
        // day.
        if (m.id == unreadAnchorId) out += ChatRow.Unread
        // Non-AI system messages become standalone rows and never join a sender run.
        if (m.senderType == ChatSenderType.System && !m.isClubAi) { out += ChatRow.System(m); i++; continue }
        var j = i + 1
        // Consecutive messages with the same album id form one row. For example, album ids [null,
        // 7, 7, 7, null] starting at i = 1 give j = 4, a three-piece album.
        if (m.albumId != null) while (j < list.size && list[j].albumId == m.albumId) j++
        val last = list[j - 1]
        // tail is true when the next message is from another sender, another day, or a system row;
        // gap is the same check against the message before. For a run A1, A2, B1 on one day, A1
        // has a gap and no tail, A2 a tail and no gap, and B1 both.
        out += ChatRow.Message(
            m,
            tail = !sameSenderAt(list, last, days, days[j - 1], j),
            gap = !sameSenderAt(list, m, days, days[i], i - 1),
            album = if (j - i > 1) list.subList(i, j).toList() else null,
        )
        // Jumping to j skips every piece already folded into the album.
        i = j
    }
    return out
}

/**
 * The feed shows PAGE messages at first and grows by PAGE per load of earlier messages.
 */
private const val PAGE = 100

private val quickReactions = listOf("👍", "\u2764\uFE0F", "🔥", "😂", "🙏", "👌")

/** Экран комнаты: шапка, закреп, лента, композер, листы участников и вложений. */
@Composable
fun ChatRoomView(
    room: ChatRoom,
    back: () -> Unit,
    onOpenOrder: (Int) -> Unit,
    onStartDirect: () -> Unit,
    onInitiateDirect: (DmContact) -> Unit,
    isMaster: Boolean,
    onShowRoom: (Int) -> Unit,
) {
    // The theme colours are read once here and passed down explicitly.
    val c = M.c
    val context = LocalContext.current
    // The view model is keyed by the room id: a new id creates a new model, while a changed room
    // object with the same id goes through updateRoom.
    val vm = remember(room.id) { ChatRoomViewModel(room) }
    LaunchedEffect(room) { vm.updateRoom(room) }
    // onAppear and onDisappear are paired to the view model's time in composition; a new view
    // model disposes the old effect first.
    DisposableEffect(vm) { vm.onAppear(); onDispose { vm.onDisappear() } }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed by owner and view model, so a new one of either moves the resume observer to it.
    DisposableEffect(lifecycleOwner, vm) { observeResume(lifecycleOwner.lifecycle, vm, this) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()

    // These holders use remember without keys, so they keep their values as long as ChatRoomView
    // stays in composition, even when room.id changes and a new view model is created.
    val highlightedId = remember { mutableStateOf<Int?>(null) }
    val ctxOpen = remember { mutableStateOf(false) }
    val ctxMessageId = remember { mutableStateOf<Int?>(null) }
    val moreReactions = remember { mutableStateOf(false) }
    val revealed = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val threadPostId = remember { mutableStateOf<Int?>(null) }
    // The window starts at PAGE; closing or opening a thread resets it to PAGE.
    val visibleCount = remember { mutableIntStateOf(PAGE) }
    // null means not selecting; any set, even empty, turns on selection mode.
    val selectedIds = remember { mutableStateOf<Set<Int>?>(null) }
    val viewerIndex = remember { mutableStateOf<Int?>(null) }
    val composerFocused = remember { mutableStateOf(false) }
    val showParticipants = remember { mutableStateOf(false) }
    val showAttach = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<List<PickedChatMedia>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val lateChooser = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // Filled by runAssistantButton with "orderId" and "button" when the late chooser opens.
    val lateTarget = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Ids shown once the history has loaded: later bubbles animate in.
    val knownIds = remember(vm.isLoading) { mutableStateOf<Set<Int>?>(if (vm.isLoading) null else vm.messages.map { it.id }.toSet()) }

    // Voice notes and circles: the recorder asks for permissions through this launcher.
    val permissionCallback = remember { mutableStateOf<(Boolean) -> Unit>({}) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // An interrupted request answers with no permissions at all: that is no grant.
        readPermissionCallback(permissionCallback)(result.isNotEmpty() && result.values.all { it })
    }
    val recorder = remember { ChatRecorder() }
    // Runs once per recorder and wires it to this screen: permission requests go through the
    // launcher, and finished recordings go to the view model.
    LaunchedEffect(recorder) {
        recorder.attach(context, lifecycleOwner)
        recorder.requestPermissions = { perms, cb -> launchPermissions(permissions, permissionCallback, perms, cb) }
        recorder.onVoice = { vm.sendVoice(it) }
        recorder.onCircle = { file, duration -> vm.sendCircle(file, duration) }
    }
    // Reassigned on every recomposition, so the view model always resolves names with the current
    // room.
    vm.authorNameFor = { authorName(vm, room, it) }

    val club = room.club
    val channel = club?.isChannel == true
    val threadId = threadPostId.value
    // While a thread is open, new messages reply to its post by default; closing the thread writes
    // null.
    LaunchedEffect(threadId) { vm.defaultReplyTo = threadId }
    val all = vm.messages
    // Remembered per message list. The !! cannot fail because the filter keeps only messages with
    // a replyTo.
    val comments = remember(all) { all.filter { it.replyTo != null }.groupBy { it.replyTo!! } }
    // An open thread shows its comments only, a channel shows top-level posts only, and any other
    // room shows every message.
    val feed = when {
        threadId != null -> comments[threadId].orEmpty()
        channel -> all.filter { it.replyTo == null }
        else -> all
    }
    // Only the newest visibleCount messages are built into rows. For example, a feed of 250 with a
    // window of 100 keeps indices 150 to 249.
    val shown = feed.takeLast(visibleCount.intValue)
    val rows = when {
        // A thread starts with its head row only when the post is loaded, and has no unread
        // divider; channel posts get one row each with no date rows.
        threadId != null -> listOfNotNull(ChatRow.ThreadHead.takeIf { all.any { it.id == threadId } }) + messageRows(shown, null)
        channel -> shown.map { ChatRow.Post(it) }
        else -> messageRows(shown, vm.unreadAnchorId)
    }
    // Gives the delayed coroutine in loadAroundMessage the rows of the latest composition rather
    // than the list it was started with.
    val rowsState = rememberUpdatedState(rows)
    // More messages exist than the window holds, so the earlier button is shown and takes list
    // index 0, which is why base is 1.
    val canPaginateHead = feed.size > visibleCount.intValue
    val base = if (canPaginateHead) 1 else 0
    // Viewer items are the non-expired photos and videos of the feed, in feed order. The !! means
    // each such message must carry an attachmentUrl.
    val photoItems = remember(feed) {
        feed.filter { (it.attachmentType == ChatAttachmentType.Image || it.attachmentType == ChatAttachmentType.Video) && !it.mediaExpired }
            .map { m ->
                val meta = m.attachmentMeta
                TGViewerItem(
                    m.id, m.attachmentUrl!!, if (vm.isMine(m)) "Вы" else authorName(vm, room, m), ChatTimeFormat.short(m.sendedAt), m.message,
                    video = if (m.attachmentType == ChatAttachmentType.Video)
                        ChatVideoRef(m.attachmentUrl, meta?.poster, meta?.duration, meta?.processing == true) else null,
                )
            }
    }

    // Keep the newest message in view: jump there after the load, then follow new messages and sends.
    val bottomIndex = base + rows.size + vm.pending.size + vm.outgoing.size + (if (vm.typingName != null) 1 else 0)
    // Reset per thread, so opening or closing a thread starts again with an instant jump.
    val scrolledOnce = remember(threadId) { mutableStateOf(false) }
    // Reruns when loading ends, the newest feed message changes, pending or outgoing counts
    // change, or the thread changes; a new message from anyone therefore scrolls to the bottom.
    LaunchedEffect(vm.isLoading, feed.lastOrNull()?.id, vm.pending.size, vm.outgoing.size, threadId) {
        if (vm.isLoading) return@LaunchedEffect
        // The first run after a load jumps without animation; later runs go through scrollToBottom
        // with the same anchor index.
        if (scrolledOnce.value) scrollToBottom(listState, bottomIndex) else listState.scrollToItem(bottomIndex)
        scrolledOnce.value = true
    }

    // Leaving a thread also shrinks the window back to one page.
    fun closeThread() { threadPostId.value = null; visibleCount.intValue = PAGE }
    val selecting = selectedIds.value != null
    // The menu message exists only while the flag is open, the id is set, and the message is still
    // among the loaded ones.
    val ctxMessage = ctxMessageId.value?.takeIf { ctxOpen.value }?.let { id -> all.firstOrNull { it.id == id } }

    Box(Modifier.fillMaxSize()) {
        ChatPatternBackground()
        Column(Modifier.fillMaxSize()) {
            // ── header ──
            Row(
                Modifier.fillMaxWidth().background(c.tabbarBg).statusBarsPadding().height(52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In selection mode the header turns into cancel, a selected count, and copy.
                if (selecting) {
                    Text("Отмена", Modifier.clickable { writeSelectedIds(selectedIds, null) }.padding(horizontal = 16.dp), style = mFont(17f, color = c.accent1))
                    Text("Выбрано: ${selectedIds.value?.size ?: 0}", Modifier.weight(1f), style = mFont(17f, FontWeight.SemiBold, c.textPrimary), textAlign = TextAlign.Center)
                    Text("Копировать", Modifier.clickable { copySelectedMessages(vm, clipboard, selectedIds) }.padding(horizontal = 16.dp), style = mFont(17f, color = c.accent1))
                } else {
                    // Back first closes an open thread and leaves the room only from the main
                    // feed.
                    ChatBackButton(onClick = { if (threadId != null) closeThread() else back() })
                    Column(
                        Modifier.weight(1f).clickable { setVisibleState(showParticipants, true) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val peer = room.dmPeer
                        // Title priority: thread, club, direct peer, and finally the dispatch
                        // room.
                        val title = when {
                            threadId != null -> "Обсуждение"
                            club != null -> Club.listTitle(club)
                            peer != null -> peer.displayName
                            else -> "Диспетчерская"
                        }
                        val users = room.users.orEmpty()
                        // Connection loss outranks typing, and typing outranks presence; the
                        // participant count shows only when nothing else applies.
                        val subtitle = when {
                            !vm.isConnected && !vm.isLoading -> "соединение…"
                            vm.typingName != null -> "${vm.typingName} печатает…"
                            peer != null -> if (peer.isOnline) "в сети" else "не в сети"
                            room.operatorOnline -> "оператор в сети"
                            else -> Club.people(users.size, "участник", "участника", "участников")
                        }
                        Text(title, style = mFont(17f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(subtitle, style = mFont(13f, color = c.textSecondary), maxLines = 1)
                    }
                    // The trailing slot keeps a fixed 62 dp width whether or not the direct-chat
                    // button is shown, so the title column keeps its width.
                    Box(Modifier.width(62.dp), contentAlignment = Alignment.Center) {
                        // With a single room the list is skipped, so the room itself offers a direct chat.
                        if (isMaster) Box(Modifier.size(44.dp).clickable(onClick = onStartDirect), contentAlignment = Alignment.Center) {
                            MIconWord("userPlus", "Лично", 20.dp, c.accent1, 1.8f)
                        }
                    }
                }
            }
            // The switch to the paired room shows only outside threads.
            if (club?.pair != null && threadId == null) ClubSwitch(club.isChannel) { passClubPair(onShowRoom, club) }
            // The bar shows the last pinned message among all loaded messages.
            all.lastOrNull { it.isPinned }?.let { pinned ->
                PinnedBar("Закреплённое сообщение", ChatPreview.text(pinned), "Показать") {
                    jump(feed, scope, visibleCount, rows, listState, base, highlightedId, pinned.id)
                }
            }

            // ── feed ──
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows while loading. An error replaces the list only when nothing is
                // loaded; otherwise the list stays.
                when {
                    vm.isLoading -> Box(Modifier.align(Alignment.Center)) { ChatSpinner(28.dp, c.textSecondary, 2.5.dp) }
                    vm.errorMessage != null && all.isEmpty() ->
                        Text(vm.errorMessage.orEmpty(), Modifier.align(Alignment.Center), style = mFont(16f, color = c.textSecondary))
                    else -> MessageList(
                        listState = listState,
                        canPaginateHead = canPaginateHead,
                        onLoadEarlier = { loadAroundMessage(feed, scope, visibleCount, rowsState, listState) },
                        rows = rows,
                        pendingTexts = vm.pending,
                        pendingMedia = vm.outgoing,
                        onCancelMedia = { vm.cancelOutgoing(it) },
                        showTyping = vm.typingName != null,
                    ) { row ->
                        when (row) {
                            is ChatRow.Date -> Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) { datePill(c, row.label) }
                            // The unread divider is a full-width dimmed strip, placed where
                            // messageRows inserted it.
                            ChatRow.Unread -> Text(
                                "Непрочитанные сообщения",
                                Modifier.fillMaxWidth().padding(vertical = 6.dp).background(c.chatOverlay.copy(alpha = 0.35f)).padding(vertical = 3.dp),
                                style = mFont(13.5f, FontWeight.SemiBold, Color.White), textAlign = TextAlign.Center,
                            )
                            // The head row draws the open post when it is still loaded, and
                            // nothing otherwise.
                            ChatRow.ThreadHead -> all.firstOrNull { it.id == threadId }?.let { ClubThreadHead(it) }
                            is ChatRow.System -> SystemRow(row.m, onOpenOrder, busy, lateChooser, sent, scope, lateTarget)
                            is ChatRow.Post -> {
                                val m = row.m
                                val postComments = comments[m.id].orEmpty()
                                ClubPostCard(
                                    m,
                                    commentsFor(comments, m),
                                    postComments.map { authorName(vm, room, it) to (if (it.isClubAi) Int.MIN_VALUE else it.senderId) }.distinct(),
                                    highlighted = highlightedId.value == m.id,
                                    canInteract = !selecting,
                                    isReacted = MyReactionChecker(vm),
                                    onReaction = { reactToMessage(vm, m, MessageReaction(it)) },
                                    onCommentsClick = { threadPostId.value = m.id; visibleCount.intValue = PAGE },
                                    onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); ctxMessageId.value = m.id; ctxOpen.value = true },
                                )
                            }
                            is ChatRow.Message -> {
                                val m = row.m
                                val mine = vm.isMine(m)
                                // Swipe offset and the fired flag are kept per message id and
                                // survive recomposition.
                                val offset = remember(m.id) { Animatable(0f) }
                                val fired = remember(m.id) { mutableStateOf(false) }
                                // A row is tinted when its id is in the selection set.
                                val selected = selectedIds.value?.contains(m.id) == true
                                Box(
                                    entrance(Modifier.fillMaxWidth(), knownIds, m.id, mine)
                                        .background(if (selected) c.accent1.copy(alpha = 0.15f) else Color.Transparent)
                                        .then(if (selecting) Modifier.clickable { toggleSelection(haptic, selectedIds, m.id) } else Modifier)
                                        .pointerInput(m.id, selecting) {
                                            if (selecting) return@pointerInput
                                            awaitEachGesture {
                                                // Each gesture gets the touch slop and a 56 dp
                                                // trigger distance. When the swipe fires, the
                                                // message becomes the reply target and the composer
                                                // asks for focus.
                                                swipeToReply(viewConfiguration.touchSlop, 56.dp.toPx(), scope, haptic, { vm.replyTarget = m; composerFocused.value = true }, offset, fired)
                                            }
                                        }
                                        .offset { IntOffset(offset.value.roundToInt(), 0) },
                                ) {
                                    // BubbleRow receives the screen width in dp, which
                                    // BubbleContent uses as maxBubbleWidth. It also gets the open
                                    // thread id, used for the quote check inside threads.
                                    BubbleRow(
                                        mine, m, row, vm, room, c, LocalConfiguration.current.screenWidthDp, haptic,
                                        highlightedId, ctxOpen, ctxMessageId, revealed, photoItems, threadId != null,
                                        threadPostId, onOpenOrder, feed, scope, rows, listState, base, club, visibleCount,
                                        selectedIds, viewerIndex,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── composer ──
            // The recorder's permission and device errors show in the same line as the send errors.
            (vm.actionError ?: recorder.errorText)?.let { err ->
                Row(Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(err, Modifier.weight(1f), style = mFont(14f, color = c.statusCancel))
                    // The retry link shows only when the view model holds an upload to retry.
                    if (vm.pendingRetry != null) Text("Повторить", Modifier.clickable { vm.retryUpload() }, style = mFont(14f, FontWeight.SemiBold, c.accent1))
                }
            }
            // A channel's main feed has no composer, only the channel bar; inside a thread the
            // normal composer shows.
            if (channel && threadId == null) {
                Box(Modifier.fillMaxWidth().background(c.tabbarBg).navigationBarsPadding()) { ClubChannelBar() }
            } else {
                Column(Modifier.fillMaxWidth().background(c.tabbarBg).navigationBarsPadding().imePadding()) {
                    val reply = vm.replyTarget
                    val editing = vm.editingMessage
                    // Editing wins over replying when both are set; the cancel button then ends
                    // editing rather than clearing the reply.
                    if (reply != null || editing != null) {
                        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (editing != null) QuoteView("Редактирование", ChatPreview.text(editing), c.accent1, Modifier.weight(1f))
                            else if (reply != null) QuoteView(
                                if (vm.isMine(reply)) "Вы" else authorName(vm, room, reply),
                                reply.attachmentType.shortLabel(reply.message), c.accent1, Modifier.weight(1f),
                            )
                            Box(
                                Modifier.size(40.dp).clickable { if (editing != null) vm.cancelEditing() else vm.replyTarget = null },
                                contentAlignment = Alignment.Center,
                            ) { MIconWord("x", "Отмена", 16.dp, c.textSecondary) }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
                        if (recorder.isActive) {
                            RecordingBar(recorder, Modifier.weight(1f))
                        } else {
                            Box(Modifier.size(38.dp).clickable { setVisibleState(showAttach, true) }, contentAlignment = Alignment.Center) {
                                MIconWord("clip", "Файл", 20.dp, c.textSecondary, 1.7f)
                            }
                            Box(
                                Modifier.weight(1f).padding(horizontal = 4.dp).clip(RoundedCornerShape(18.dp)).background(c.field)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                // The draft text and its entities go to the view model on every
                                // change. The typing signal is sent only while the text is not
                                // empty.
                                RichTextEditor(
                                    onChange = { text, entities -> vm.draft = text; vm.draftEntities = entities; if (text.isNotEmpty()) vm.noteTyping() },
                                    resetKey = vm.composerResetToken,
                                    resetValue = vm.composerResetValue,
                                    focusRequested = composerFocused.value,
                                    onFocusChange = { composerFocused.value = it },
                                    placeholder = if (club != null) Club.COMPOSER_HINT else "Сообщение",
                                )
                            }
                        }
                        when {
                            // Button priority: a locked recording gets its own send button, then
                            // any draft or edit gets send or save, otherwise the mic, disabled
                            // while an upload runs.
                            recorder.phase == ChatRecorder.Phase.Locked -> RecordingSendButton(recorder)
                            vm.draft.isNotEmpty() || editing != null -> Box(
                                Modifier.height(38.dp).clickable { if (editing != null) vm.submitEdit() else vm.send() }
                                    .semantics { contentDescription = "Отправить" },
                                contentAlignment = Alignment.Center,
                            ) { SendPill(if (editing != null) "check" else "up", if (editing != null) "Сохранить" else "Отправить") }
                            else -> RecordMicButton(recorder, enabled = !vm.isUploading)
                        }
                    }
                }
            }
        }
        // The circle overlay and the media viewer are drawn after the column, so they cover the
        // whole screen.
        CircleRecordingOverlay(recorder)
        // Closing the viewer writes null back, so the viewer is removed on the next recomposition.
        readViewerIndex(viewerIndex)?.let { TGMediaViewer(photoItems, it) { setViewerIndex(viewerIndex, null) } }
    }

    // ── sheets ──
    if (ctxMessage != null) MessageMenu(
        ctxMessage, vm, moreReactions,
        onReply = { vm.replyTarget = ctxMessage; composerFocused.value = true },
        onCopy = { writeSelectedIds(selectedIds, setOf(ctxMessage.id)); copySelectedMessages(vm, clipboard, selectedIds) },
        onSelect = { toggleSelection(haptic, selectedIds, ctxMessage.id) },
        onDismiss = { ctxOpen.value = false; if (!moreReactions.value) setCtxMessageId(ctxMessageId, null) },
    )
    // MessageMenu's dismiss keeps ctxMessageId when moreReactions is set, which is how the picker
    // still knows the target message.
    if (moreReactions.value && ctxMessageId.value != null) {
        // The emoji applies to the message found by id among all loaded messages, and the picker
        // closes after any pick.
        EmojiPickerSheet({ emoji -> all.firstOrNull { it.id == ctxMessageId.value }?.let { vm.react(it, emoji) }; moreReactions.value = false }) {
            moreReactions.value = false
        }
    }
    // The sheet gets the current user's id and closes itself before starting a direct chat through
    // selectParticipant.
    if (showParticipants.value) ParticipantsSheetView(
        roomId = room.id,
        users = room.users.orEmpty(),
        currentUserId = Session.currentUserId,
        onWrite = { selectParticipant(onInitiateDirect, showParticipants, it) },
        onClose = { setVisibleState(showParticipants, false) },
    )
    // Picking media closes the attach sheet and fills `picked`, which opens the send sheet below.
    if (showAttach.value) AttachSheet(
        onMedia = { setVisibleState(showAttach, false); setPickedMedia(picked, it) },
        onDismiss = { setVisibleState(showAttach, false) },
    )
    // The send sheet shows while the list is not empty; sending and dismissing both clear it.
    if (picked.value.isNotEmpty()) MediaSendSheet(
        initial = picked.value,
        onSend = { items, caption -> vm.sendMedia(context, items, caption); setPickedMedia(picked, emptyList()) },
        onDismiss = { setPickedMedia(picked, emptyList()) },
    )
    if (lateChooser.value) {
        // The safe casts read back what runAssistantButton stored. If either value is missing, the
        // minute buttons do nothing.
        val orderId = lateTarget.value["orderId"] as? Int
        val button = lateTarget.value["button"] as? AttachmentMeta.AssistantButton
        // Each option sends the same button with 10, 20, 30 or 60 minutes; closing the sheet only
        // clears the chooser flag.
        ActionListSheet(
            title = "На сколько опоздаете?",
            actions = listOf(10, 20, 30, 60).map { minutes ->
                "$minutes минут" to { if (orderId != null && button != null) answerAttendance(scope, busy, sent, orderId, button, minutes) }
            },
        ) { lateChooser.value = false }
    }
}

/** Системное сообщение по центру; «№ N» открывает заказ, кнопки ассистента — ответ по заявке. */
@Composable
private fun SystemRow(
    m: ChatMessage, onOpenOrder: (Int) -> Unit,
    busy: MutableState<Boolean>, lateChooser: MutableState<Boolean>, sent: MutableState<Boolean>,
    scope: CoroutineScope, lateTarget: MutableState<Map<String, Any?>>,
) {
    val c = M.c
    // The order id is parsed once per message text. A text naming a known order makes the whole
    // bubble open it.
    val orderId = remember(m.message) { orderIdFor(m.message) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            RichText.attributed(m.message, m.entities, 14f),
            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(12.dp)).background(c.chatOverlay)
                .then(if (orderId != null) Modifier.clickable { onOpenOrder(orderId) } else Modifier)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            style = mFont(14f, color = Color.White), textAlign = TextAlign.Center,
        )
        val assistant = m.attachmentMeta?.assistant
        val assistantOrder = assistant?.orderId
        val buttons = assistant?.buttons.orEmpty()
        // Answer buttons need both an order id and at least one button.
        if (assistantOrder != null && buttons.isNotEmpty()) {
            // Once an answer is stored for the order, its text replaces the buttons, also in other
            // system rows about the same order.
            val answered = AttendanceAnswers.answered[assistantOrder]
            if (answered != null) {
                Text("Ваш ответ: $answered", Modifier.padding(top = 4.dp), style = mFont(13f, color = c.textSecondary))
            } else Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Buttons with tone "danger" use the cancel colour. All are disabled while an
                // answer is being sent, and each click handler is built from the same state that
                // runAssistantButton takes.
                buttons.forEachIndexed { i, b ->
                    Text(
                        b.title,
                        Modifier.clip(RoundedCornerShape(50)).background(if (b.tone == "danger") c.statusCancel else c.accent1)
                            .clickable(enabled = !busy.value, onClick = AssistantButtonAction(b, busy, lateChooser, sent, scope, lateTarget, assistantOrder))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = mFont(14f, FontWeight.SemiBold, Color.White),
                    )
                }
            }
        }
    }
}

/** Меню по долгому нажатию: реакции и действия над сообщением. */
@Composable
private fun MessageMenu(
    m: ChatMessage, vm: ChatRoomViewModel, moreReactions: MutableState<Boolean>,
    onReply: () -> Unit, onCopy: () -> Unit, onSelect: () -> Unit, onDismiss: () -> Unit,
) {
    // The sheet holds a row of quick reactions, then the action list.
    val c = M.c
    ChatSheet(onDismiss) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // A quick reaction is sent and the menu closes at once.
            quickReactions.forEach { emoji ->
                Text(emoji, Modifier.clip(CircleShape).clickable { vm.react(m, emoji); onDismiss() }.padding(6.dp), style = mFont(26f))
            }
            // The flag is set before onDismiss, so the dismiss keeps the message id for the emoji
            // picker.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(c.field).clickable { moreReactions.value = true; onDismiss() },
                contentAlignment = Alignment.Center,
            ) { MIconWord("plus", "Ещё", 14.dp, c.textSecondary) }
        }
        val actions = buildList<Pair<String, () -> Unit>> {
            add("Ответить" to onReply)
            add("Копировать" to onCopy)
            // Editing is offered only for the user's own messages without an attachment.
            if (vm.isMine(m) && m.attachmentType == ChatAttachmentType.None) add("Изменить" to { vm.startEditing(m) })
            add("Выбрать" to onSelect)
        }
        actions.forEach { (label, action) ->
            RowSeparator(20.dp)
            // Each action dismisses the menu before running. The actions captured their message
            // when built, so clearing the menu id does not affect them.
            Text(
                label,
                Modifier.fillMaxWidth().clickable { onDismiss(); action() }.heightIn(min = 48.dp).padding(horizontal = 20.dp, vertical = 14.dp),
                style = mFont(17f, color = c.accent1),
            )
        }
        // Bottom space below the last action.
        Box(Modifier.height(24.dp))
    }
}

/** Комната внутри вкладки Чат: заказ и выбор адресата DM поднимаются в ChatScreen. */
@Composable
internal fun roomScreen(room: ChatRoom, back: () -> Unit, vm: ChatListViewModel, scope: CoroutineScope, onOpenOrder: (Int) -> Unit) {
    // Order opening and the direct-contact sheet are lifted to this level through these two
    // holders, which the pane writes.
    val openOrderId = remember { mutableStateOf<Int?>(null) }
    val showDirect = remember { mutableStateOf(false) }
    // The id is cleared before being forwarded, so the same order can be requested again and
    // trigger the effect anew.
    LaunchedEffect(openOrderId.value) { openOrderId.value?.let { openOrderId.value = null; onOpenOrder(it) } }
    Box(Modifier.fillMaxSize()) {
        // The pane is rebuilt only when the room, back action, list view model or scope changes.
        val pane = remember(room, back, vm, scope) { ChatRoomPane(room, back, vm, scope, openOrderId, showDirect) }
        with(pane) { Content() }
    }
    // Picking a contact closes the sheet first, then runs OpenDirectAction in the given scope.
    if (showDirect.value) DirectContactsSheet(
        onPicked = { contact -> showDirect.value = false; scope.launch { OpenDirectAction(vm, contact)() } },
        onDismiss = { showDirect.value = false },
    )
}
