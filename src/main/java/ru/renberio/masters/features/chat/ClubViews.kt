/*
 * Compose views for a club room that combines a channel and a masters chat: round avatars, a
 * two-option switch, a channel post card, a thread header and a caption bar. ClubPostCard reads
 * the club metadata from the message's attachmentMeta and renders a label chip, title, body, an
 * optional video preview, source links, reaction pills and a comments row. All interactive
 * callbacks on the card are gated by canInteract. Colours come from the M.c theme, and text styles
 * come from mFont with an explicit size.
 */
package ru.renberio.masters.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MSegmented
import ru.renberio.masters.core.ui.design.SegItem
import ru.renberio.masters.core.ui.design.mFont

/** Аватар канала/чата: цветной круг с эмодзи 📢 / 💬. */
@Composable
fun ClubRoomAvatar(club: ClubRoomInfo, size: Dp) {
    // The circle is clipped before the background is applied, so the colour from Club.avatarColor
    // fills only the circle. The emoji scales with the avatar: a 40.dp avatar gets an mFont size
    // of 40 × 0.42 = 16.8.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Club.avatarColor(club)),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (club.isChannel) "📢" else "💬", style = mFont(size.value * 0.42f, color = Color.White))
    }
}

/** Аватар ИИ-ассистента: фиолетовый градиент ✨. */
@Composable
fun ClubAiAvatar(size: Dp) {
    // The background is a vertical gradient from a fixed light colour at the top to Club.aiColor
    // at the bottom. The sparkle glyph is sized at 0.45 of the diameter, so the 22.dp comment
    // avatar gets 9.9.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(Color(0xFFA78BFA), Club.aiColor))),
        contentAlignment = Alignment.Center,
    ) {
        Text("✨", style = mFont(size.value * 0.45f, color = Color.White))
    }
}

/** Переключатель «Канал | Чат мастеров». */
@Composable
fun ClubSwitch(checked: Boolean, onSwitch: () -> Unit) {
    // The SegItem keys are Booleans that match checked: true marks the channel segment and false
    // marks the masters chat.
    val items = listOf(
        SegItem(true, "📢 Канал"),
        SegItem(false, "💬 Чат мастеров"),
    )
    // onSwitch takes no argument and is called only when the tapped key differs from checked.
    // Tapping the active segment does nothing, and the caller is expected to flip the state
    // itself.
    MSegmented(
        items,
        checked,
        { if (it != checked) onSwitch() },
        Modifier.padding(horizontal = 12.dp).padding(bottom = 8.dp),
    )
}

/** Цветной чип с меткой поста (для video — цвет statusCancel). */
@Composable
private fun ClubLabelChip(meta: ClubPostMeta, suffix: String? = null) {
    // A blank label means no chip is composed at all, not an empty pill.
    if (meta.label.isBlank()) return
    // Video posts use statusCancel and every other kind uses accent1. The pill background is the
    // same tone at 12% alpha, so text and fill always match.
    val tone = if (meta.kind == "video") M.c.statusCancel else M.c.accent1
    // A non-null suffix is appended after " · ", so label "Новость" with suffix "2" reads "Новость
    // · 2". The chip is limited to one ellipsized line.
    Text(
        "${meta.label}${suffix?.let { " · $it" } ?: ""}",
        style = mFont(13f, FontWeight.SemiBold, tone),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tone.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Карточка поста канала: метка, заголовок, тело, видео, источники, реакции и строка комментариев. */
@Composable
fun ClubPostCard(
    m: ChatMessage,
    commentsCount: Int,
    commenters: List<Pair<String, Int>>,
    highlighted: Boolean = false,
    canInteract: Boolean = true,
    isReacted: (MessageReaction) -> Boolean = { false },
    onReaction: (String) -> Unit = {},
    onCommentsClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
) {
    val c = M.c
    val context = LocalContext.current
    // A message without club metadata still renders, using a default ClubPostMeta and its raw text
    // as the body.
    val club = m.attachmentMeta?.club ?: ClubPostMeta()
    // The body is recomputed only when the message text or the club metadata changes. Club.body
    // runs only for real club posts.
    val body = remember(m.message, club) {
        if (m.attachmentMeta?.club != null) Club.body(m, club) else m.message
    }
    val shape = RoundedCornerShape(16.dp)
    // The interaction source is remembered so that it survives recomposition. With a null
    // indication and an empty onClick, a plain tap does nothing visible and only a long press
    // reaches onLongClick.
    val interaction = remember { MutableInteractionSource() }
    val clickMod = if (canInteract) {
        Modifier.combinedClickable(interactionSource = interaction, indication = null, onClick = {}, onLongClick = onLongClick)
    } else Modifier
    // Modifier order matters here: the shadow comes before clip so it is not cut off, and the
    // border comes after background so the highlight ring draws on top of the fill.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .shadow(elevation = 0.5.dp, shape = shape, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.08f))
            .clip(shape)
            .background(c.bubbleIn)
            .then(
                if (highlighted) Modifier.border(2.dp, c.accent1, shape)
                else Modifier
            )
            .then(clickMod),
    ) {
        Column(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Лейбл чипом + заголовок из club.
            ClubLabelChip(club)
            if (club.title.isNotBlank()) {
                Text(club.title, style = mFont(17f, FontWeight.Bold, c.textPrimary))
            }
            if (body.isNotBlank()) {
                Text(body, style = mFont(15.5f, color = c.textPrimary))
            }
            // Превью видео; тап открывает ссылку.
            club.video?.takeIf { it.url.isNotBlank() }?.let { v ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.field)
                        .clickable(enabled = canInteract) { Club.open(context, v.url) },
                ) {
                    // The 16:9 frame keeps a dark fill when there is no thumbnail. A non-blank
                    // thumb is cropped to cover the frame.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .background(Color(0xFF1F2933)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (!v.thumb.isNullOrBlank()) {
                            AsyncImage(
                                model = v.thumb,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // The play badge is the last child of the Box, so it draws centred on top
                        // of the thumbnail.
                        Box(
                            Modifier
                                .size(width = 56.dp, height = 40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFFF0000)),
                            contentAlignment = Alignment.Center,
                        ) { Text("▶", style = mFont(20f, color = Color.White)) }
                    }
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // A null or blank video title falls back to "Видео".
                        Text(
                            v.title?.takeIf { it.isNotBlank() } ?: "Видео",
                            style = mFont(14.5f, FontWeight.SemiBold, c.textPrimary),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Null parts are dropped before joining, so author "A" with host "x.com"
                        // gives "A · x.com", and a missing author leaves only the host.
                        Text(
                            listOfNotNull(v.author?.takeIf { it.isNotBlank() }, Club.host(v.url)).joinToString(" · "),
                            style = mFont(13f, color = c.textSecondary),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Источники — последовательность ссылок через разделитель.
            val srcs = club.sources.filter { it.url.isNotBlank() }
            // Sources with a blank URL were filtered out above. If none remain, the whole
            // "Источники" line is omitted.
            if (srcs.isNotEmpty()) {
                val linkColor = c.accent1
                // The annotated string is rebuilt only when the filtered list or the link colour
                // changes.
                val srcAnno = remember(srcs, linkColor) {
                    buildAnnotatedString {
                        append("Источники: ")
                        // The separator goes before every item except the first, so three sources
                        // read "Источники: a · b · c".
                        srcs.forEachIndexed { i, s ->
                            if (i > 0) append(" · ")
                            // Only URLs accepted by RichText.safeURL become tappable links, and
                            // the link target is the returned value. The visible label is always
                            // the host of the original URL, so a rejected source still shows its
                            // host as plain text.
                            val safe = RichText.safeURL(s.url)
                            if (safe != null) {
                                val link = pushLink(
                                    LinkAnnotation.Url(
                                        url = safe,
                                        styles = TextLinkStyles(
                                            SpanStyle(color = linkColor),
                                        ),
                                    ),
                                )
                                // The finally block pops the link even if Club.host throws, which
                                // keeps the builder's annotation stack balanced.
                                try {
                                    append(Club.host(s.url))
                                } finally {
                                    pop(link)
                                }
                            } else {
                                append(Club.host(s.url))
                            }
                        }
                    }
                }
                // Link taps are handled by the LinkAnnotation inside the text, so no clickable
                // modifier is needed here.
                Text(
                    srcAnno,
                    style = mFont(13f, color = c.accent1),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A reacted pill is filled with accent1 and uses white text; otherwise it shows a
                // 16% tint with accent1 text. A tap passes only the emoji string to onReaction.
                for (reaction in m.reactions) {
                    val reacted = isReacted(reaction)
                    Text(
                        "${reaction.emoji} ${reaction.count}",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (reacted) c.accent1 else c.accent1.copy(alpha = 0.16f))
                            .clickable(enabled = canInteract) { onReaction(reaction.emoji) }
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        style = mFont(13f, FontWeight.SemiBold, if (reacted) Color.White else c.accent1),
                    )
                }
                // The weighted spacer pushes the timestamp to the right edge after any number of
                // reaction pills.
                Spacer(Modifier.weight(1f))
                // The "изм. " prefix appears only for edited messages without club metadata, so
                // club posts never show it.
                Text(
                    (if (m.isEdited && m.attachmentMeta?.club == null) "изм. " else "") + ChatTimeFormat.short(m.sendedAt),
                    style = mFont(12f, color = c.bubbleInMeta),
                )
            }
        }
        // This hairline separates the post content from the comments row.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
        // The whole row is the tap target for onCommentsClick, and it is at least 44.dp tall.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = canInteract, onClick = onCommentsClick)
                .heightIn(min = 44.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (commenters.isNotEmpty()) {
                // Negative spacing overlaps the avatars by 6.dp. The ring in the card colour
                // around each avatar keeps the overlapping edges distinct.
                Row(horizontalArrangement = Arrangement.spacedBy((-6).dp)) {
                    // At most the first three (name, id) pairs are drawn.
                    for ((name, id) in commenters.take(3)) {
                        Box(Modifier.border(1.5.dp, c.bubbleIn, CircleShape)) {
                            // Int.MIN_VALUE — комментарий ИИ-ассистента.
                            if (id == Int.MIN_VALUE) {
                                ClubAiAvatar(22.dp)
                            } else {
                                TGAvatar(name, id, 22.dp)
                            }
                        }
                    }
                }
            }
            // A count of zero or less shows the call to action instead of a formatted count. The
            // weight stretches this text so the chevron stays at the end.
            Text(
                if (commentsCount > 0) "💬 ${Club.comments(commentsCount)}" else "💬 Прокомментировать",
                modifier = Modifier.weight(1f),
                style = mFont(15f, FontWeight.SemiBold, c.accent1),
                maxLines = 1,
            )
            MIcon("chev", 16.dp, c.accent1, 2.2f)
        }
    }
}

/** Шапка треда канала: компактный пост + строка «Начало обсуждения». */
@Composable
fun ClubThreadHead(post: ChatMessage) {
    val c = M.c
    val club = post.attachmentMeta?.club
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // IntrinsicSize.Min sizes the row to its content, which lets the accent stripe's
        // fillMaxHeight match the text column instead of the full available height.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(c.bubbleIn)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(3.dp).fillMaxHeight().background(c.accent1))
            Column(
                Modifier.weight(1f).padding(vertical = 8.dp).padding(end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The header is the label followed by the short time, and a null or blank label
                // leaves only the time.
                Text(
                    listOfNotNull(club?.label?.takeIf { it.isNotBlank() }, ChatTimeFormat.short(post.sendedAt))
                        .joinToString(" · "),
                    style = mFont(13f, FontWeight.SemiBold, c.accent1),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The bold line is the club title when it is present and non-blank, otherwise the
                // ChatPreview text of the post. Posts without club metadata always use the preview
                // text.
                Text(
                    if (club != null) club.title?.takeIf { it.isNotBlank() } ?: ChatPreview.text(post)
                    else ChatPreview.text(post),
                    style = mFont(15f, FontWeight.Bold, c.textPrimary),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The "Начало обсуждения" pill is centred by the column's horizontal alignment and sits
        // below the compact post.
        Text(
            "Начало обсуждения",
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(c.chatOverlay)
                .padding(horizontal = 10.dp, vertical = 3.dp),
            style = mFont(13f, FontWeight.SemiBold, Color.White),
        )
    }
}

/** Подпись для канала: комментировать можно только под постами. */
@Composable
fun ClubChannelBar() {
    // The caption is a full-width, centred line of secondary text with 15.dp of vertical padding,
    // and it has no interactive elements.
    Text(
        "Комментировать можно под постами",
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(min = 0.dp)
            .padding(vertical = 15.dp),
        textAlign = TextAlign.Center,
        style = mFont(15f, color = M.c.textSecondary),
    )
}
