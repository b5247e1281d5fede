package ru.renberio.masters.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.TGPeerColor
import ru.renberio.masters.core.ui.design.mFont

// Lays out a single message bubble: the author line, the reply quote, the
// attachments, the text with its time and state, and the reaction row.
@Composable
private fun BubbleContent(
        model: ChatRoomViewModel,
        colors: MColors,
        maxBubbleWidth: Int,
        haptics: HapticFeedback,
        selected: MutableState<Int?>,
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
        myUserId: Int,
        clubInfo: ClubRoomInfo?,
        highlightGen: MutableIntState,
        viewerIndex: MutableState<Set<Int>>,
        viewerOpen: MutableState<Int?>,
        msg: ChatMessage,
        showTail: Boolean,
        showAuthorName: Boolean = false,
        interactive: Boolean = true,
        albumMedia: List<ChatMessage>? = null,
    ) {
        val album = albumMedia

        // own message → outgoing style
        val mine = model.isMine(msg)
        // album: text comes from the first piece with a caption, time and
        // read state from the last piece
        val caption = album?.firstOrNull { it.message.isNotBlank() } ?: msg
        val metaMsg = album?.lastOrNull() ?: msg
        val meta = if (mine) colors.bubbleOutMeta else colors.bubbleInMeta
        val quoteTint = if (mine) colors.quoteOut else colors.accent1

        // Passing this source with a null indication removes the ripple from the bubble.
        val bleedInteraction = remember { MutableInteractionSource() }

        // the whole bubble takes a tap (reveals spoilers) and a long-press
        // (opens the message actions)
        val longPress = remember(haptics, msg) {
            {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // The target is set before the flag, so the actions open already pointing at this
                // message.
                actionTarget.value = msg.id
                showActions.value = true
            }
        }

        // Only captions with spoilers react to a tap. Adding to a Set keeps repeat taps from
        // duplicating the id, and the set is read at tap time, so it is never stale.
        val tapToR = remember(caption) {
            { if (RichText.hasSpoiler(caption.entities)) revealed.value = revealed.value + caption.id }
        }
        // the highlighted message keeps the accent highlight
        val bubbleWidth = maxBubbleWidth * 0.82f
        // Reading selected here recomposes the bubble when the highlight moves, and the accent is
        // passed only for the matching id.
        val selectedId = selected.value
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
                // Club AI messages use a fixed name color, and everyone else's color is chosen
                // from the sender id.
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
            // The quote is dropped only when deduping is on and it quotes the same message as the
            // quote shown above. While quoteAboveId is null, every quote is kept.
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
                    val qClick = remember(qr, onOpenOrder, messages, scope, rows, listState, myUserId) {
                        {
                            // System quotes open the order named in their text. If no order id is
                            // found, they fall back to jumping to the quoted message like any
                            // other quote.
                            if (qr.senderType == ChatSenderType.System) {
                                orderIdFor(qr.message)?.let(onOpenOrder)
                                    ?: jump(messages, scope, highlightGen, rows, listState, myUserId, selected, qr.id)
                            } else {
                                jump(messages, scope, highlightGen, rows, listState, myUserId, selected, qr.id)
                            }
                        }
                    }
                    Modifier.combinedClickable(interactionSource = qInteraction, indication = null, onClick = qClick, onLongClick = qLong)
                } else Modifier
                QuoteView(quoteAuthor(clubInfo, room, model, qr), qr.snippet, quoteTint, quoteTap)
            }
            // A single photo is drawn only outside albums, since the album grid below covers those
            // pieces. Without a URL, nothing is drawn.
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
                    val iClick = remember(viewerItems, msg) { { openViewer(viewerItems, viewerIndex, viewerOpen, msg.id) } }
                    Modifier.combinedClickable(interactionSource = iInteraction, indication = null, onClick = iClick, onLongClick = iLong)
                } else Modifier
                TGPhoto(
                    url = msg.attachmentUrl,
                    meta = msg.attachmentMeta,
                    maxWidthDp = 200f,
                    cornerRadius = 12.dp,
                    // media bleeds towards the bubble edges
                    modifier = Modifier.bleed(hPad = 5.dp, top = 2.dp).then(photoTap),
                )
            }
            // photo album: one grid, the caption sits below in the text column
            if (album != null) {
                ChatAlbumGrid(
                    items = album,
                    maxWidth = min(220f, bubbleWidth - 16f).dp,
                    onOpen = if (interactive) remember(viewerItems) { { id: Int -> openViewer(viewerItems, viewerIndex, viewerOpen, id) } } else null,
                    onLongPress = if (interactive) remember(haptics, msg) {
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            actionTarget.value = msg.id
                            showActions.value = true
                        }
                    } else null,
                    modifier = Modifier.bleed(hPad = 5.dp, top = 2.dp),
                )
            }

            if (album == null && msg.attachmentType == ChatAttachmentType.Video) {
                // Expired video shows a placeholder row in place of the tile and gets no tap or
                // long-press handling of its own.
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
                        val vClick = remember(viewerItems, msg) { { openViewer(viewerItems, viewerIndex, viewerOpen, msg.id) } }
                        Modifier.combinedClickable(interactionSource = vInteraction, indication = null, onClick = vClick, onLongClick = vLong)
                    } else Modifier
                    ChatVideoBubble(
                        msg = msg,
                        maxWidthDp = 200f,
                        modifier = Modifier.bleed(hPad = 5.dp, top = 2.dp).then(vTap),
                    )
                }
            }
            // audio file bubble; voice notes use VoiceMessageView below
            if (msg.attachmentType == ChatAttachmentType.Audio) {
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
            // A voice note without a URL renders nothing.
            if (msg.attachmentType == ChatAttachmentType.Voice && msg.attachmentUrl != null) {
                VoiceMessageView(msg.attachmentUrl)
            }

            if (msg.attachmentType == ChatAttachmentType.Circle) {
                Box(modifier = Modifier.padding(vertical = 2.dp), contentAlignment = Alignment.TopStart) {
                    // A null circle meta is passed through unchanged.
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
                    // Only outgoing bubbles carry a state, and it is either Read or Delivered. In
                    // an album, the read flag comes from the last piece.
                    when {
                        metaMsg.isRead -> MessageState.Read
                        else -> MessageState.Delivered
                    }
                } else null,
                meta = meta,
            )

            // reaction chips, own reaction filled solid
            if (msg.reactions.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (r in msg.reactions) {
                        // The user's own reaction is drawn in the solid tint with white text, and
                        // others use a 16% tint.
                        val active = model.isMyReaction(r)
                        // The lambda is keyed on the reaction as well, so each chip toggles its
                        // own emoji. The trailing Unit makes the lambda fit onClick.
                        val reactionClick = remember(model, msg, r) { { model.react(msg, r.emoji); Unit } }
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
