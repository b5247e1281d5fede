package ru.renberio.masters.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
    onRetryMedia: (ChatRoomViewModel.OutgoingMedia) -> Unit,
    showTyping: Boolean,
    renderRow: @Composable (ChatRow) -> Unit
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        if (canPaginateHead) {
            // Fixed key keeps the button's identity stable while rows are prepended above the
            // existing history.
            item(key = "earlier") {
                TextButton(
                    onClick = onLoadEarlier,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Загрузить более ранние сообщения") }
            }
        }
        // Order matters: sent rows come first, then unsent texts, then unsent media, so outgoing
        // items always sit below the confirmed history.
        items(rows, key = { it.key }) { row -> renderRow(row) }
        // The "p-" prefix keeps pending-text keys apart from pending-media keys ("o-") that may
        // share the same numeric id. LazyColumn throws on duplicate keys.
        items(pendingTexts, key = { "p-${it.id}" }) { p ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Reduced alpha on both text and bubble marks the message as not yet delivered,
                // compared with sent rows.
                Text(
                    text = p.body,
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
        items(pendingMedia, key = { "o-${it.id}" }) { item ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Column(
                    horizontalAlignment = Alignment.End,
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                            RoundedCornerShape(14.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Only Uploading and Failed draw anything, so any other state leaves an empty
                    // bubble.
                    when (val s = item.state) {
                        OutgoingMediaState.Uploading ->
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                                color = Color.White
                            )
                        is OutgoingMediaState.Failed -> {
                            Text(
                                text = s.message,
                                color = Color(0xFFFFFFFF),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Retry hands back the whole item, not just its id, so the caller gets
                            // the item as it was drawn here.
                            TextButton(
                                onClick = { onRetryMedia(item) },
                                modifier = Modifier.semantics {
                                    // Overrides the spoken label so screen readers announce the
                                    // action rather than the short visible word.
                                    contentDescription = "Повторить отправку"
                                }
                            ) { Text("Повторить") }
                        }
                    }
                }
            }
        }
        // Placed after the pending items and before the bottom anchor, so the indicator shows
        // under the newest outgoing content.
        if (showTyping) {
            item(key = "typing") {
                ru.renberio.masters.ui.ui.TypingIndicator(
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp)
                )
            }
        }
        // Always emitted, whatever the flags, so it is the last item and the list is never empty.
        // The 1 dp spacer gives a fixed key at the very bottom, below the typing indicator.
        item(key = "chat-bottom-anchor") {
            androidx.compose.foundation.layout.Spacer(Modifier.height(1.dp))
        }
    }
}

/**
 * These helpers only assign or read the state value; they apply no checks, so callers must pass
 * already-valid values.
 */
private fun setPickedMedia(target: MutableState<List<PickedChatMedia>>, value: List<PickedChatMedia>) { target.value = value }

private fun setPendingIndex(target: MutableState<Int?>, value: Int?) { target.value = value }

private fun setMenuIndex(target: MutableIntState, value: Int) { target.intValue = value }

private fun setScrollIndex(target: MutableIntState, value: Int) { target.intValue = value }

private fun setCountIndex(target: MutableIntState, value: Int) { target.intValue = value }

private fun setTimeMillis(target: MutableLongState, value: Long) { target.longValue = value }

private fun setSelectedIds(target: MutableState<Set<Int>>, value: Set<Int>) { target.value = value }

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
