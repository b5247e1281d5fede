package ru.renberio.masters.features.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.ui.design.InitialsAvatar
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.RowSeparator
import ru.renberio.masters.core.ui.design.TGPeerColor
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.profile.SheetHeader
import ru.renberio.masters.features.support.MessageState as SupportMessageState
import ru.renberio.masters.features.support.MessageTextWithMeta as SupportMessageTextWithMeta
import ru.renberio.masters.features.support.tgBubblePath

/** Круговой индикатор загрузки. */
@Composable
fun ChatSpinner(size: Dp, color: Color, strokeWidth: Dp) {
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = strokeWidth)
}

/** Иконка M-кита с толщиной линии в dp. */
@Composable
fun ChatIcon(name: String, modifier: Modifier, tint: Color, strokeWidth: Dp) {
    MIcon(name, tint = tint, strokeWidth = strokeWidth.value, modifier = modifier)
}

/** Картинка с сервера (путь через ApiConfig.mediaUrl) с Bearer-токеном; [crossfade] — плавное появление. */
@Composable
fun AuthenticatedImage(path: String, modifier: Modifier, crossfade: Boolean) {
    ChatImageLoading.testBitmap?.let { Image(it.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop); return }
    if (!ChatImageLoading.enabled) return
    val context = LocalContext.current
    val request = remember(path) {
        ImageRequest.Builder(context)
            .data(ApiConfig.mediaUrl(path))
            .crossfade(crossfade)
            .apply { TokenStore.access?.let { addHeader("Authorization", "Bearer $it") } }
            .build()
    }
    AsyncImage(model = request, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

/** Размер фото в пузыре: пропорции из meta, ширина не больше [maxWidthDp], высота 90…1.3×ширины. */
fun tgPhotoSize(meta: AttachmentMeta?, maxWidthDp: Float): Pair<Float, Float> {
    val w = meta?.w?.takeIf { it > 0 } ?: return maxWidthDp to maxWidthDp * 0.75f
    val h = meta.h?.takeIf { it > 0 } ?: return maxWidthDp to maxWidthDp * 0.75f
    val width = minOf(maxWidthDp, w.toFloat())
    return width to (width * h / w).coerceIn(90f, maxWidthDp * 1.3f)
}

/** Фото сообщения: blurhash-подложка, поверх — картинка с сервера. */
@Composable
fun TGPhoto(url: String, meta: AttachmentMeta?, maxWidthDp: Float, cornerRadius: Dp, modifier: Modifier = Modifier) {
    val (w, h) = tgPhotoSize(meta, maxWidthDp)
    Box(modifier.size(w.dp, h.dp).clip(RoundedCornerShape(cornerRadius)).background(Color.Black.copy(alpha = 0.08f))) {
        val hash = remember(meta?.blurhash) { BlurHash.image(meta?.blurhash) }
        hash?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        AuthenticatedImage(url, Modifier.fillMaxSize(), true)
    }
}

/** Аватар автора: инициалы на градиенте, выбранном по id. */
@Composable
fun TGAvatar(name: String, id: Int, size: Dp) {
    InitialsAvatar(name, TGPeerColor.brush(id), size)
}

/** Цитата в пузыре: полоска слева, автор и текст. */
@Composable
fun QuoteView(author: String, text: String, tint: Color, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(RoundedCornerShape(6.dp)).background(tint.copy(alpha = 0.12f)),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(tint))
        Column(Modifier.padding(vertical = 3.dp).padding(end = 6.dp)) {
            Text(author, style = mFont(13.5f, FontWeight.SemiBold, tint), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text, style = mFont(13.5f, color = M.c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Фон пузыря чата: контур с хвостом, тень и (для подсвеченного) обводка [highlight]. */
fun Modifier.bubbleBackground(color: Color, isOutgoing: Boolean, showTail: Boolean, first: Boolean = true, highlight: Color? = null) =
    this.drawBehind {
        val path = tgBubblePath(size, isOutgoing, showTail, density, first)
        translate(top = 1f * density) { drawPath(path, Color.Black.copy(alpha = 0.08f)) }
        drawPath(path, color)
        highlight?.let { drawPath(path, it, style = Stroke(2f * density)) }
    }

/** Текст сообщения с разметкой и метой (изм., время, статус) в правом нижнем углу. */
@Composable
fun MessageTextWithMeta(
    text: String,
    entities: List<MessageEntity> = emptyList(),
    revealed: Boolean = false,
    time: String,
    edited: Boolean = false,
    state: MessageState?,
    metaColor: Color,
) {
    // Support's bubble text with the chat's rich text and the edited mark in front of the time.
    SupportMessageTextWithMeta(text, if (edited) "изм. $time" else time, state?.let { SupportMessageState.valueOf(it.name) }, metaColor,
        RichText.attributed(text, entities, revealSpoilers = revealed))
}

/** Нижний лист чата. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = M.c.sheetBg,
        dragHandle = null,
        content = content,
    )
}

/** Лист с заголовком и кнопкой «Отмена». */
@Composable
fun NbSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ChatSheet(onDismiss) {
        SheetHeader(title, onDismiss)
        content()
    }
}

/** Лист выбора действия: строка — действие, после выбора лист закрывается. */
@Composable
fun ActionListSheet(title: String, actions: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    NbSheet(title, onDismiss) {
        actions.forEachIndexed { i, (label, action) ->
            Text(
                label,
                Modifier.fillMaxWidth().clickable { onDismiss(); action() }.heightIn(min = 48.dp).padding(horizontal = 20.dp, vertical = 14.dp),
                style = mFont(17f, color = M.c.accent1),
            )
            if (i < actions.lastIndex) RowSeparator(20.dp)
        }
        Box(Modifier.height(24.dp))
    }
}

/** Выбор адресата личного диалога: GET /chat/room/dm-contacts. */
@Composable
fun DirectContactsSheet(onPicked: (DmContact) -> Unit, onDismiss: () -> Unit) {
    var failed by remember { mutableStateOf(false) }
    val contacts by produceState<List<DmContact>?>(null) {
        value = try { MasterExtrasApi.dmContacts() } catch (e: Exception) { failed = true; emptyList() }
    }
    val c = M.c
    // Read here, so a loaded list reaches the sheet's own window (read only inside it, it stayed a spinner).
    val list = contacts
    val loadFailed = failed
    NbSheet("Написать лично", onDismiss) {
        when {
            list == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { ChatSpinner(24.dp, c.textSecondary, 2.dp) }
            list.isEmpty() -> Text(
                if (loadFailed) "Не удалось загрузить контакты" else "Нет доступных контактов",
                Modifier.fillMaxWidth().padding(24.dp), style = mFont(15f, color = c.textSecondary),
            )
            else -> list.forEach { contact ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPicked(contact) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TGAvatar(contact.name, contact.id, 40.dp)
                    Column(Modifier.weight(1f)) {
                        Text(contact.name, style = mFont(16f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (contact.role_label.isNotBlank()) Text(contact.role_label, style = mFont(14f, color = c.textSecondary), maxLines = 1)
                    }
                }
                RowSeparator(68.dp)
            }
        }
        Box(Modifier.height(24.dp))
    }
}
