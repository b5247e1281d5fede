/*
 * Compose views for chat media: album grids and tiles for received photos and videos, an inline
 * audio player row, bubbles for outgoing media that is still being prepared or uploaded, the
 * sheets for picking and sending attachments, and a full-screen video page with seeking. Picking
 * flows in one direction. AttachSheet's launchers build PickedChatMedia lists through
 * onMediaPicked and onContentPicked. MediaSendSheet then lets the user remove items and add a
 * caption before onSend, and OutgoingMediaBubble shows each ChatRoomViewModel.OutgoingMedia
 * through its stages. Remote video plays through authExoPlayer, which adds the stored bearer token
 * to its HTTP requests when a token exists. ChatVideoPage passes its play, first-frame, duration
 * and error state objects to ChatVideoPageListener, and its UI reads them. Shared pieces such as
 * PlayCircle, DurationBadge and videoDark keep placeholders and badges the same across these
 * views.
 */
package ru.renberio.masters.features.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.profile.SheetHeader
import ru.renberio.masters.features.chat.ChatRoomViewModel.OutgoingMedia
import ru.renberio.masters.features.chat.ChatRoomViewModel.OutgoingMedia.Stage

/** Тёмная подложка-плейсхолдер под превью медиа, пока нет миниатюры. */
internal val videoDark = hex(0x2B3440)

/** Таймкод в углу кадра. Моноширинные цифры → не юлит. */
@Composable
internal fun DurationBadge(text: String, modifier: Modifier = Modifier) {
    // Modifier order matters here: the first 6dp padding lies outside the pill, the clip and
    // background come next, and the second padding lies inside the pill around the text.
    Text(
        text,
        style = mFont(12f, FontWeight.SemiBold, Color.White).copy(
            fontFeatureSettings = "tnum"
        ),
        modifier = modifier
            .padding(6.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(0.5f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/** Полупрозрачная круглая «play»-кнопка. Рисуем треугольник сами — без атом-иконки; от 44dp под ним слово. */
@Composable
fun PlayCircle(size: Dp = 44.dp) {
    // The canvas is 36% of the circle, so a 44dp button draws a triangle of about 15.8dp, and the
    // optional word is stacked under it in the same centred column.
    Box(Modifier.size(size).clip(CircleShape).background(Color.Black.copy(0.5f)), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(Modifier.size(size * 0.36f)) {
                // Inside the Canvas lambda the parameter `size: Dp` shadows the draw scope's size,
                // so `this.size` is needed to get the pixel area.
                val w = this.size.width; val h = this.size.height
                // The left edge sits at 18% of the width and the tip touches the right edge at
                // half height, so the triangle spans 82% of the canvas width.
                val p = Path().apply {
                    moveTo(w * 0.18f, 0f)
                    lineTo(w, h / 2f)
                    lineTo(w * 0.18f, h)
                    close()
                }
                drawPath(p, Color.White)
            }
            // At 36dp, the compact size used by album tiles, the word is dropped; the 44, 54 and
            // 56dp circles used in this file all show it.
            if (size >= 44.dp) Text("Пуск", style = mFont(9f, FontWeight.Medium, Color.White), maxLines = 1, softWrap = false)
        }
    }
}

/** Скругления пузыря: большое у свободных углов, малое там, где к медиа примыкает подпись. */
class MxBubbleCorners(val big: Dp = 16.dp, val small: Dp = 4.dp) {
    /** Медиа сверху пузыря: нижние углы малые, если ниже идёт подпись. */
    fun photoShape(hasCap: Boolean): Shape =
        if (hasCap) RoundedCornerShape(big, big, small, small) else RoundedCornerShape(big)
}

/** Фолбэк, когда прев’ю не вышло: тёмный квадрат с крупным play по центру.
 *  Высота фиксированная (реакция и клейкая дата якорятся к ней). */
@Composable
fun VideoFallback(h: Dp, bc: MxBubbleCorners, hasCaption: Boolean) {
    // Clips with the same shape a photo would use, so the fallback lines up with any caption under
    // it; the 54dp circle is large enough to carry the word label.
    Box(
        Modifier.fillMaxWidth().height(h).clip(bc.photoShape(hasCap = hasCaption)).background(videoDark),
        Alignment.Center,
    ) { PlayCircle(size = 54.dp) }
}

/** Вспышка последней секунды для circle-видео. */
@Composable
private fun ExpiringFlash(window: Float) {
    // `window` drives both the layer alpha and the pulse, so 0 makes the flash fully invisible and
    // 1 shows it at full strength.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = window }.drawBehind {
        // The scale swings between 0.94 and 0.98 of the box: window 0 gives 0.96, and window 0.07
        // gives sin(1.54), about 1, so 0.98.
        val breathe = 0.96f + sin(window * 22f) * 0.02f
        val w = size.width * breathe; val h = size.height * breathe
        // The shrunk red rectangle is centred by offsetting half of the lost width and height;
        // Overlay blends it with what lies beneath, and the white Plus layer brightens as window
        // rises, reaching alpha 0.35 at 1.
        drawRect(Color(0xFFFF5252), Offset((size.width - w) / 2f, (size.height - h) / 2f), Size(w, h),
            blendMode = BlendMode.Overlay)
        drawRect(Color.White.copy(alpha = 0.35f * window), blendMode = BlendMode.Plus)
    })
}

/**
 * Fills whatever size the caller gives. showPlay true selects the compact album-tile form and
 * false selects the full single-bubble form.
 */
@Composable
fun ChatMediaTile(
    m: ChatMessage,
    modifier: Modifier = Modifier,
    showPlay: Boolean = false,
) {
    val meta = m.attachmentMeta
    // Every type other than Video, images included, takes the image branch.
    val isVideo = m.attachmentType == ChatAttachmentType.Video
    Box(
        modifier = modifier.background(if (isVideo) videoDark else Color.Black.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        if (!isVideo) {
            // The decoded blurhash bitmap is cached per hash string, so it is not decoded again on
            // each recomposition; when BlurHash.image returns null, nothing is drawn.
            val hash = remember(meta?.blurhash) { BlurHash.image(meta?.blurhash) }
            hash?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // Drawn after the blurhash in the same Box, so once it has loaded it covers the
            // placeholder.
            m.attachmentUrl?.let { AuthenticatedImage(it, Modifier.fillMaxSize(), true) }
        } else {
            // An expired video shows only the video-off icon, with no poster, play button or
            // duration badge.
            if (m.mediaExpired) {
                MIcon("videoOff", if (showPlay) 22.dp else 28.dp, Color.White.copy(alpha = 0.8f), 1.8f)
            } else {
                meta?.poster?.let { AuthenticatedImage(it, Modifier.fillMaxSize(), false) }
                // While the server is still processing the video, a spinner replaces the play
                // button; the compact form (showPlay true) also drops the caption pill.
                if (meta?.processing == true) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) { ChatSpinner(22.dp, Color.White, 2.dp) }
                        if (!showPlay) Text(
                            "Обработка видео…",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            style = mFont(12f, FontWeight.SemiBold, Color.White),
                        )
                    }
                } else {
                    // Album tiles use the 36dp circle, which carries no word; single bubbles use
                    // 44dp, which does.
                    PlayCircle(if (showPlay) 36.dp else 44.dp)
                }
                // The duration appears for any non-expired video whose meta has one, whether it is
                // processing or not, pinned top-left over the poster.
                meta?.duration?.let { DurationBadge(mediaClock(it), Modifier.align(Alignment.TopStart)) }
            }
        }
    }
}

@Composable
fun ChatVideoBubble(msg: ChatMessage, maxWidthDp: Float, modifier: Modifier = Modifier) {
    // tgPhotoSize turns the meta and the available width into a width/height pair in dp units, so
    // the tile holds its size before the poster arrives; passing false to the tile keeps the full
    // play button and the processing caption.
    val (w, h) = tgPhotoSize(msg.attachmentMeta, maxWidthDp)
    ChatMediaTile(
        msg,
        modifier
            .size(width = w.dp, height = h.dp)
            .clip(RoundedCornerShape(12.dp)),
        false,
    )
}

/**
 * Splits n album items into row sizes that always add up to n; counts up to 4 use fixed layouts
 * and larger counts are built greedily.
 */
internal fun albumRows(n: Int): List<Int> = when (n) {
    0 -> emptyList()
    1 -> listOf(1)
    2 -> listOf(2)
    3 -> listOf(2, 1)
    4 -> listOf(2, 2)
    else -> {
        val rows = mutableListOf<Int>()
        var rem = n
        while (rem > 0) {
            // Takes 3 per row unless 2 or 4 remain, in which case the row gets 2; for example, 7
            // gives 3, then 4 left gives 2, then 2 left gives 2.
            val per = when { rem == 1 -> 1; rem == 2 || rem == 4 -> 2; else -> 3 }
            rows += per
            rem -= per
        }
        // Reversing puts the shorter rows first: 7 becomes [2, 2, 3] and 10 becomes [2, 2, 3, 3].
        rows.reversed()
    }
}

// 1 элемент → одиночное фото/видео, иначе → медиа-альбом.
@Composable
fun ChatAlbumGrid(
    items: List<ChatMessage>,
    maxWidth: androidx.compose.ui.unit.Dp,
    onOpen: ((Int) -> Unit)?,
    onLongPress: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A single item skips the grid and sizes itself from its own meta; a tap passes the message id
    // to onOpen, and a long press goes to onLongPress.
    if (items.size == 1) {
        val m = items[0]
        // Without onOpen no click modifier is added, so a long press does nothing either.
        val cm = if (onOpen != null) {
            val s = remember { MutableInteractionSource() }
            // indication = null turns off the ripple on tap.
            Modifier.combinedClickable(interactionSource = s, indication = null, onLongClick = onLongPress, onClick = { onOpen(m.id) })
        } else Modifier
        if (m.attachmentType == ChatAttachmentType.Video) {
            ChatVideoBubble(m, maxWidth.value, modifier.then(cm))
        } else {
            // A photo without a URL draws nothing at all.
            m.attachmentUrl?.let { TGPhoto(it, m.attachmentMeta, maxWidth.value, 12.dp, modifier.then(cm)) }
        }
        return
    }
    val gap = 2.dp
    // Rows use up the items list from front to back, in the order albumRows returns.
    val rows = albumRows(items.size)
    Column(
        modifier = modifier
            .width(maxWidth)
            .clip(RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        var idx = 0
        for (n in rows) {
            // minOf keeps subList within bounds; because the rows add up to items.size, each slice
            // normally holds exactly n items.
            val slice = items.subList(idx, minOf(items.size, idx + n))
            // A one-item row is 55% of the width tall; rows with more items share the width minus
            // the gaps, so each tile is square. For example, 240dp with 3 tiles gives (240 −
            // 2·2)/3, about 78.7dp on each side.
            val rowH = if (n == 1) maxWidth * 0.55f else (maxWidth - gap * (n - 1)) / n
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowH),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                slice.forEach { m ->
                    val cm = if (onOpen != null) {
                        val s = remember { MutableInteractionSource() }
                        Modifier.combinedClickable(interactionSource = s, indication = null, onLongClick = onLongPress, onClick = { onOpen(m.id) })
                    } else Modifier
                    // weight(1f) splits the row evenly between tiles, and true selects the compact
                    // tile form.
                    ChatMediaTile(m, Modifier.weight(1f).fillMaxSize().then(cm), true)
                }
            }
            idx += n
        }
    }
}

// Draws one row telling the user that a video or audio attachment has expired and was removed.
@Composable
fun ExpiredMediaRow(type: ChatAttachmentType, color: Color) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every type other than Video is reported as audio, with the music icon and the audio
        // text.
        MIcon(if (type == ChatAttachmentType.Video) "videoOff" else "music", 26.dp, color, 1.8f)
        Column(Modifier.widthIn(max = 200.dp)) {
            Text(
                text = if (type == ChatAttachmentType.Video) "Видео удалено" else "Аудио удалено",
                style = mFont(15f, FontWeight.SemiBold, M.c.textPrimary),
            )
            Text(
                text = "видео и аудио хранятся 30 дней",
                style = mFont(13f, color = color),
            )
        }
    }
}

/**
 * Inline player row for an audio attachment: a play/pause circle with the name, followed by either
 * the meta line or a live progress bar with times.
 */
@Composable
fun ChatAudioFileView(
    message: ChatMessage,
    accentColor: Color,
    metaColor: Color,
) {
    // Without an attachment URL nothing is drawn.
    val attachmentUrl = message.attachmentUrl ?: return
    val meta = message.attachmentMeta
    val context = LocalContext.current
    // One player per URL; the effect below disposes it when the URL changes or the row leaves
    // composition, so a new URL never plays through the old player.
    val player = remember(attachmentUrl) { VoicePlayerModel() }
    DisposableEffect(attachmentUrl) {
        onDispose { player.dispose() }
    }
    // Poll the playback position while playing.
    LaunchedEffect(player.isPlaying) {
        // Keyed on isPlaying, the effect relaunches when that value flips: on start the loop runs,
        // and on stop the old coroutine is cancelled and the new one exits at once.
        while (player.isPlaying) {
            player.tick()
            delay(200)
        }
    }
    // Progress above zero keeps the bar after pausing, so a paused track still shows where it
    // stopped; a track never played shows the meta line instead.
    val hasTrack = player.isPlaying || player.progress > 0.0
    // A missing or blank name falls back to the generic label.
    val displayName = meta?.name?.takeIf { it.isNotBlank() } ?: "Аудио"
    Row(
        modifier = Modifier
            .padding(top = 2.dp)
            .widthIn(min = 200.dp, max = 260.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(accentColor)
                .clickable { player.toggle(context, attachmentUrl) },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(modifier = Modifier.size(15.dp)) {
                val w = size.width
                val h = size.height
                // Pause is drawn as two bars 28% wide, at 12% and 60% of the width; play is a
                // triangle starting at 20% of the width.
                if (player.isPlaying) {
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(w * 0.12f, 0f),
                        size = Size(w * 0.28f, h),
                        cornerRadius = CornerRadius(1.5f),
                    )
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(w * 0.60f, 0f),
                        size = Size(w * 0.28f, h),
                        cornerRadius = CornerRadius(1.5f),
                    )
                } else {
                    val path = Path().apply {
                        moveTo(w * 0.2f, 0f)
                        lineTo(w, h / 2)
                        lineTo(w * 0.2f, h)
                        close()
                    }
                    drawPath(path, Color.White)
                }
            }
            Text(if (player.isPlaying) "Пауза" else "Пуск", style = mFont(9f, FontWeight.Medium, Color.White), maxLines = 1, softWrap = false)
        }
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = displayName,
                style = mFont(15f, FontWeight.SemiBold, M.c.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (hasTrack) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(metaColor.copy(alpha = 0.30f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = player.progress.toFloat().coerceIn(0f, 1f))
                            .height(3.dp)
                            .background(accentColor),
                    )
                }
                // The player's own duration is used once it is known (above 0); before that the
                // meta duration is shown, which may be null.
                val totalAudio = if (player.duration > 0) player.duration else meta?.duration
                Text(
                    text = "${mediaClock(player.currentTime)} / ${mediaClock(totalAudio)}",
                    style = mFont(13f, color = metaColor).copy(
                        fontFeatureSettings = "tnum",
                    ),
                )
            } else {
                // listOfNotNull drops a missing duration and a missing or empty size text; with
                // neither there is no line, and with both they are joined by a middle dot.
                val parts = listOfNotNull(
                    meta?.duration?.let(::mediaClock),
                    meta?.size?.let(::mediaSize)?.takeIf { it.isNotEmpty() },
                )
                if (parts.isNotEmpty()) {
                    Text(
                        text = parts.joinToString(" · "),
                        style = mFont(13f, color = metaColor).copy(
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Icon for an inline download control: a spinner while downloading, a drawn white arrow over
 * media, or the themed download icon otherwise.
 */
@Composable
private fun inlineDownloadContent(downloading: Boolean = false, overlay: Boolean = false) {
    // The overlay variant is slightly larger, 22dp against 18dp.
    val iconModifier = if (overlay) Modifier.size(22.dp) else Modifier.size(18.dp)
    // downloading is checked first, so it shows the spinner whatever overlay is.
    when {
        downloading -> CircularProgressIndicator(
            modifier = iconModifier,
            strokeWidth = if (overlay) 2.dp else 1.6.dp,
            color = if (overlay) Color.White else M.c.textSecondary,
        )

        // The overlay arrow is three round-capped strokes: a shaft from 20% to 80% of the height
        // and two diagonals that meet its bottom end at the centre.
        overlay -> Canvas(modifier = iconModifier) {
            val sw = 1.8.dp.toPx()
            drawLine(Color.White, Offset(size.width * 0.5f, size.height * 0.2f), Offset(size.width * 0.5f, size.height * 0.8f), sw, StrokeCap.Round)
            drawLine(Color.White, Offset(size.width * 0.2f, size.height * 0.5f), Offset(size.width * 0.5f, size.height * 0.8f), sw, StrokeCap.Round)
            drawLine(Color.White, Offset(size.width * 0.8f, size.height * 0.5f), Offset(size.width * 0.5f, size.height * 0.8f), sw, StrokeCap.Round)
        }

        else -> ChatIcon(
            "download",
            iconModifier,
            M.c.textSecondary,
            strokeWidth = 1.8.dp,
        )
    }
}

/**
 * Round cancel button with a progress ring; a tap anywhere in the circle calls onCancel.
 */
@Composable
private fun ProgressCancelRing(
    progress: Float?, // null → indeterminate spinner
    size: Dp,
    onCancel: () -> Unit,
    ringColor: Color = Color.White,
    trackColor: Color = Color.Black.copy(alpha = 0.5f),
) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(trackColor)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // A null progress or the static-animation setting forces the spinner, so the arc is drawn
        // only for a known progress with animation allowed.
        if (progress == null || ChatImageLoading.staticAnimations) {
            ChatSpinner(size - 6.dp, color = ringColor, strokeWidth = 2.dp)
        } else {
            // The ring is 6dp smaller than the circle, which leaves 3dp of track showing all
            // round.
            Canvas(Modifier.size(size - 6.dp)) {
                val stroke = 2.5f.dp.toPx()
                // A 2% floor keeps a visible dot at the start: progress 0 still sweeps 7.2°, and
                // 0.5 sweeps 180°.
                val sweep = 360f * max(0.02f, progress)
                // Arc starts at the top and is inset by half the stroke so it stays inside the canvas
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // Drawn after the ring so the cancel mark and its word sit on top; the whole circle handles the tap.
        MIconWord("x", "Отмена", size * 0.26f, ringColor, 2.4f, wordSize = 7f)
    }
}

/**
 * Maps an outgoing item's stage to its status text; only video preparation and uploads with a
 * known size include numbers.
 */
private fun outgoingStatus(item: OutgoingMedia): String = when (item.stage) {
    Stage.Waiting -> "В очереди"
    // Only video gets a percentage, truncated: progress 0.456 shows 45%.
    Stage.Preparing ->
        if (item.picked.kind == ChatAttachmentType.Video) "Сжатие… ${(item.progress * 100).toInt()}%"
        else "Подготовка…"
    Stage.Uploading ->
        if (item.totalBytes > 0L) {
            val total = mediaSize(item.totalBytes.toDouble())
            "${mediaSize(item.sentBytes.toDouble()).removeSuffix(total.takeLast(3))} из $total"
        } else "Отправка…"
}

/**
 * Исходящее медиа-сообщение, пока оно готовится или загружается:
 * превью (или строка аудио) с кольцом прогресса и кнопкой отмены.
 */
@Composable
fun OutgoingMediaBubble(
    item: ChatRoomViewModel.OutgoingMedia,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val c = M.c
    // The bubble is capped at 82% of the screen width in dp; for example, 360dp gives 295.2dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.82f).dp

    // Прогресс известен для видео на подготовке и для любой загрузки.
    val determinateProgress: Float? = when (item.stage) {
        // Waiting, and preparation of anything other than video, give null, which the ring draws
        // as a spinner.
        ChatRoomViewModel.OutgoingMedia.Stage.Preparing ->
            if (item.picked.kind == ChatAttachmentType.Video) item.progress else null
        ChatRoomViewModel.OutgoingMedia.Stage.Uploading -> item.progress
        else -> null
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer takes all free width, at least 50dp, which pushes the bubble to the
        // end of the row.
        Spacer(Modifier.weight(1f).widthIn(min = 50.dp))
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .bubbleBackground(c.bubbleOut, isOutgoing = true, showTail = true)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Audio gets a compact row instead of a preview card, with the ring in the place of
            // the received row's play button.
            if (item.picked.kind == ChatAttachmentType.Audio) {
                Row(
                    modifier = Modifier
                        .padding(start = 5.dp, end = 3.dp)
                        .widthIn(min = 200.dp, max = 260.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the same 42dp size as the received audio play circle, with the outgoing
                    // quote colour as its track.
                    ProgressCancelRing(
                        progress = determinateProgress,
                        size = 42.dp,
                        onCancel = onCancel,
                        ringColor = Color.White,
                        trackColor = c.quoteOut,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Falls back to the generic label when the picked name is blank.
                        val name =
                            item.picked.name.ifBlank { "Аудио" }
                        Text(
                            name,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = mFont(15f, FontWeight.SemiBold, c.textPrimary),
                        )
                        Text(
                            outgoingStatus(item),
                            style = mFont(13f, color = c.bubbleOutMeta)
                                .copy(fontFeatureSettings = "tnum"),
                        )
                    }
                }
            } else {
                // Превью-карточка 230dp: миниатюра (фолбэк — тёмный
                // плейсхолдер), кольцо прогресса поверх и бейдж статуса.
                var thumb by remember(item.id) { mutableStateOf<Bitmap?>(null) }
                // Миниатюра грузится в фоне, только если загрузка картинок включена.
                LaunchedEffect(item.id) {
                    if (ChatImageLoading.enabled) {
                        // Decoding runs on the IO dispatcher; the result, which may be null, goes
                        // into state keyed by item.id, so a different item starts with no
                        // thumbnail.
                        thumb = withContext(Dispatchers.IO) {
                            loadOutgoingThumb(context, item)
                        }
                    }
                }
                // Copying the delegated state to a local val lets the non-null smart cast hold in
                // the checks below.
                val nat = thumb
                // Height/width is clamped to 0.6..1.25, with 0.75 when there is no thumbnail; a
                // 1080×1920 portrait gives 1.78, clamped to 1.25, so the card is 230×287.5dp.
                val aspect = if (nat != null && nat.width > 0) {
                    (nat.height.toFloat() / nat.width).coerceIn(0.6f, 1.25f)
                } else 0.75f
                Box(
                    modifier = Modifier
                        .size(230.dp, 230.dp * aspect)
                        .clip(RoundedCornerShape(12.dp))
                        .background(videoDark),
                    contentAlignment = Alignment.Center,
                ) {
                    if (nat != null) {
                        Image(
                            bitmap = nat.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The ring is drawn at every stage, so cancel is always reachable.
                    ProgressCancelRing(
                        progress = determinateProgress,
                        size = 48.dp,
                        onCancel = onCancel,
                    )
                    // The status text reuses the duration pill in the top-left corner.
                    DurationBadge(outgoingStatus(item), modifier = Modifier.align(Alignment.TopStart))
                }
            }
            Box(Modifier.padding(end = 3.dp)) {
                // The time is taken from the current moment on each recomposition and shown with
                // the pending state beside an empty text.
                val nowTs = ChatTimeFormat.nowIso()
                MessageTextWithMeta(
                    "",
                    time = ChatTimeFormat.short(nowTs),
                    state = MessageState.Pending,
                    metaColor = c.bubbleOutMeta,
                )
            }
        }
    }
}

// Sheet that lists the picked photos, videos and audio clips and lets the user add a caption
// and send them.
@Composable
fun MediaSendSheet(
    initial: List<PickedChatMedia>,
    onSend: (List<PickedChatMedia>, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = M.c
    val ctx = LocalContext.current
    // A working copy of initial that the user can shrink; thumbnails and durations live in maps
    // keyed by Uri, so removed items are simply no longer read.
    val selected = remember { mutableStateListOf<PickedChatMedia>().apply { addAll(initial) } }
    var caption by remember { mutableStateOf("") }
    val thumbs = remember { mutableStateMapOf<Uri, Bitmap>() }
    val durations = remember { mutableStateMapOf<Uri, Double>() }

    // Runs once and only for initial items, one after another: audio gets a duration, images a
    // thumbnail, and videos a thumbnail and then a duration; a null result stores no entry.
    LaunchedEffect(Unit) {
        initial.forEach { m ->
            if (m.kind == ChatAttachmentType.Audio) {
                withContext(Dispatchers.IO) { audioDurationOf(ctx, m) }?.let { durations[m.uri] = it }
            } else {
                withContext(Dispatchers.IO) { thumbnailOf(ctx, m) }?.let { thumbs[m.uri] = it }
                if (m.kind == ChatAttachmentType.Video) {
                    withContext(Dispatchers.IO) { videoDurationOf(ctx, m) }?.let { durations[m.uri] = it }
                }
            }
        }
    }
    // Also runs on the first composition, so an empty initial list dismisses at once; after that,
    // removing the last item closes the sheet.
    LaunchedEffect(selected.size) { if (selected.isEmpty()) onDismiss() }

    // More than one item shows a count; otherwise the first item's kind picks the title, with
    // photo as the fallback, including when the list is empty.
    val titleText = when {
        selected.size > 1 -> "Выбрано: ${selected.size}"
        selected.firstOrNull()?.kind == ChatAttachmentType.Video -> "Видео"
        selected.firstOrNull()?.kind == ChatAttachmentType.Audio -> "Аудио"
        else -> "Фото"
    }

    ChatSheet(onDismiss = onDismiss) {
        SheetHeader(title = titleText, onCancel = onDismiss)
        // Audio is listed separately below, so the horizontal strip holds only photos and videos.
        val media = selected.filterNot { it.kind == ChatAttachmentType.Audio }
        if (media.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Cells are keyed by the Uri text, so removing one keeps each remaining cell's
                // state with its item; MediaSendItem gets the filtered list and index along with
                // the shared maps and selection.
                itemsIndexed(media, key = { _, m -> m.uri.toString() }) { i, _ ->
                    MediaSendItem(this, i, media, thumbs, durations, selected, c)
                }
            }
        }
        selected.filter { it.kind == ChatAttachmentType.Audio }.forEach { a ->
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)).background(c.surface)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(hex(0xFF9500)), contentAlignment = Alignment.Center) {
                    MIcon("music", 20.dp, Color.White)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(a.name.ifBlank { "Аудио" }, style = mFont(15f, FontWeight.SemiBold, c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A duration appears only after the background load has stored it.
                    durations[a.uri]?.let { dur ->
                        Text(mediaClock(dur), style = mFont(13f, color = c.textSecondary))
                    }
                }
                // Removing the last item triggers the size effect above, which dismisses the
                // sheet.
                Box(
                    modifier = Modifier.height(28.dp).widthIn(min = 28.dp).clickable { selected.remove(a) },
                    contentAlignment = Alignment.Center,
                ) { MIconWord("x", "Убрать", 12.dp, c.textSecondary) }
            }
        }
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(c.surface)
                .border(0.5.dp, c.separator, RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder sits under the field in the same Box and is drawn only while the
            // caption is empty.
            if (caption.isEmpty()) Text("Добавить подпись…", style = mFont(16f, color = c.textSecondary))
            BasicTextField(
                value = caption,
                onValueChange = { caption = it.take(4000) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = mFont(16f, color = c.textPrimary),
                maxLines = 5,
                cursorBrush = SolidColor(c.accent1),
            )
        }
        val canSend = selected.isNotEmpty()
        Box(
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 12.dp).fillMaxWidth()
                .height(48.dp).clip(RoundedCornerShape(12.dp)).background(c.accent1)
                .clickable(enabled = canSend) {
                    // Videos whose loaded duration is over 120.5s are removed and a toast is shown
                    // instead of sending, so the user must tap again to send the rest; a video
                    // with no loaded duration counts as 0 and passes.
                    val tooLong = selected.filter {
                        it.kind == ChatAttachmentType.Video &&
                            (durations[it.uri] ?: 0.0) > 120.5
                    }
                    if (tooLong.isNotEmpty()) {
                        selected.removeAll(tooLong)
                        MasterToast.show("Видео длиннее 2 минут")
                    } else {
                        // A copy of the list is passed, so later changes to the sheet's state do
                        // not change what onSend received.
                        onSend(selected.toList(), caption)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (selected.size > 1) "Отправить ${selected.size}" else "Отправить", style = mFont(17f, FontWeight.SemiBold, Color.White))
        }
    }
}

// Attachment bottom sheet: creates the capture and media launchers,
// then lays out the gallery, camera and audio entries.
@Composable
internal fun AttachSheet(
    onMedia: (List<PickedChatMedia>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Captures are written to a camera folder in the app cache, which is created if it is absent.
    val camDir = remember { File(context.cacheDir, "camera").apply { mkdirs() } }
    // Both capture launchers share captureFile: it is set before a launch and read in the result
    // callback.
    var captureFile by remember { mutableStateOf<File?>(null) }
    // Holds the kind, "photo" or "video", whose capture is waiting on the permission result.
    var pendingCamera by remember { mutableStateOf<String?>(null) }
    // The system picker itself limits the selection to 10 items.
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris -> onMediaPicked(onMedia, context, uris) }
    // The result is used only when the camera reports success and the file is non-empty; otherwise
    // nothing is sent.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        captureFile?.takeIf { ok && it.length() > 0 }?.let { file ->
            uriFor(context, file)?.let { onMedia(listOf(PickedChatMedia(it, ChatAttachmentType.Image))) }
        }
    }
    // Video capture goes through CaptureVideoLimited, with the same success and non-empty checks
    // as photos.
    val video = rememberLauncherForActivityResult(CaptureVideoLimited()) { ok ->
        captureFile?.takeIf { ok && it.length() > 0 }?.let { file ->
            uriFor(context, file)?.let { onMedia(listOf(PickedChatMedia(it, ChatAttachmentType.Video))) }
        }
    }
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onContentPicked(onMedia, context, uri)
    }
    // pendingCamera is always cleared first; on a grant the callback repeats what camera() does
    // for the stored kind, and a denial or a missing kind ends the flow.
    val camPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val kind = pendingCamera
        pendingCamera = null
        if (!granted || kind == null) return@rememberLauncherForActivityResult
        // Names combine the kind with the current milliseconds, such as video_<millis>.mp4, so one
        // capture does not overwrite the one before.
        val file = File(camDir, "${kind}_${System.currentTimeMillis()}.${if (kind == "video") "mp4" else "jpg"}")
        captureFile = file
        // If no content URI can be built for the file, no capture is launched.
        uriFor(context, file)?.let { uri -> if (kind == "video") video.launch(uri) else photo.launch(uri) }
    }
    fun camera(kind: String) {
        // When the permission is already granted the capture starts at once; otherwise the kind is
        // saved and the permission launcher carries the flow on.
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val file = File(camDir, "${kind}_${System.currentTimeMillis()}.${if (kind == "video") "mp4" else "jpg"}")
            captureFile = file
            uriFor(context, file)?.let { uri -> if (kind == "video") video.launch(uri) else photo.launch(uri) }
        } else {
            pendingCamera = kind
            camPermission.launch(Manifest.permission.CAMERA)
        }
    }

    ChatSheet(onDismiss) {
        SheetHeader("Прикрепить", onDismiss)
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(M.c.surface),
        ) {
            // ImageAndVideo lets a single pick include both photos and videos.
            AttachMediaCell("image", hex(0x3390ECL), "Галерея", "до 10 фото и видео", {
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            })
            Box(
                Modifier
                    .padding(start = 55.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(M.c.separator),
            )
            AttachMediaCell("camera", hex(0x8E8E93L), "Камера — фото", onClick = { camera("photo") })
            Box(
                Modifier
                    .padding(start = 55.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(M.c.separator),
            )
            AttachMediaCell("video", hex(0xFF3B30L), "Камера — видео", "до 2 минут", {
                camera("video")
            })
            Box(
                Modifier
                    .padding(start = 55.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(M.c.separator),
            )
            AttachMediaCell("music", hex(0xFF9500L), "Аудио", "mp3, m4a и другие, до 30 МБ", {
                // The picker accepts any audio MIME type; the size limit named in the subtitle is
                // not checked here.
                audio.launch("audio/*")
            })
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The authority must match a FileProvider declared as the package name plus ".fileprovider"; any
 * exception, such as one for a file outside its configured paths, becomes null.
 */
internal fun uriFor(context: Context, file: File): Uri? = runCatching {
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}.getOrNull()

// Only the first 10 picked items are kept, matching the limit shown in the sheet.
internal fun onMediaPicked(onMedia: (List<PickedChatMedia>) -> Unit, context: Context, uris: List<Uri>) {
    // An empty result, such as a cancelled picker, triggers no call; each URI's kind comes from
    // ChatMedia.kindOf with the context.
    if (uris.isNotEmpty()) onMedia(uris.take(ChatMediaLimits.MAX_ITEMS).map { PickedChatMedia(it, ChatMedia.kindOf(context, it)) })
}

internal fun onContentPicked(onMedia: (List<PickedChatMedia>) -> Unit, context: Context, uri: Uri?) {
    // A null URI means nothing was picked; a missing display name becomes an empty string, which
    // the send sheet and the outgoing bubble replace with the generic audio label.
    if (uri != null) onMedia(listOf(PickedChatMedia(uri, ChatAttachmentType.Audio, ChatMedia.displayName(context, uri) ?: "")))
}

/**
 * One entry of the attach sheet: a coloured rounded icon square, a title and an optional subtitle.
 */
@Composable
private fun AttachMediaCell(
    icon: String,
    color: Color,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // The whole row is the tap target, at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(29.dp).clip(RoundedCornerShape(7.dp)).background(color),
            contentAlignment = Alignment.Center
        ) {
            MIcon(icon, 17.dp, Color.White)
        }
        Column(horizontalAlignment = Alignment.Start) {
            Text(title, style = mFont(16f, color = M.c.textPrimary))
            if (subtitle != null) {
                Text(subtitle, style = mFont(12f, color = M.c.textSecondary))
            }
        }
    }
}

// Player whose HTTP requests carry the stored access token, if there is one.
@OptIn(UnstableApi::class)
fun authExoPlayer(context: android.content.Context): ExoPlayer {
    // The token is read once, when the player is built, so the headers stay fixed for this
    // player's lifetime.
    val token = TokenStore.access
    val headers = if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()
    // Redirects that switch between http and https are not followed.
    val factory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(false)
        .setDefaultRequestProperties(headers)
    // DefaultDataSource wraps the HTTP factory: network URIs go through it with the headers, and
    // other schemes are handled by DefaultDataSource itself.
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context, factory))
        )
        .build()
}

// ====================================================================
// Видео — авторизованное воспроизведение + поиск.
// ====================================================================

@Composable
fun ChatVideoPage(
    video: ChatVideoRef,
    autoLoad: Boolean,
    showControls: Boolean,
    onTap: () -> Unit,
) {
    val context = LocalContext.current
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = interaction, indication = null, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // No player is built while the video is processing, auto-load is off or image loading is
        // disabled; only the poster is drawn, with a spinner or a play circle.
        if (video.processing || !autoLoad || !ChatImageLoading.enabled) {
            video.poster?.let {
                AuthenticatedImage(it, Modifier.fillMaxWidth().heightIn(max = 600.dp), true)
            }
            if (video.processing) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChatSpinner(32.dp, Color.White, 2.5.dp)
                    Text("Обработка видео…", style = mFont(15f, FontWeight.SemiBold, Color.White))
                }
            } else {
                PlayCircle(56.dp)
            }
            // Leaves the Box content early, so none of the player state below is created.
            return@Box
        }

        // Плеер пересоздаётся при смене пути видео.
        val player = remember(video.path) {
            // The player handles audio focus only when MediaAudio.busy is false; prepare plus
            // playWhenReady makes playback start as soon as the media is ready.
            authExoPlayer(context).apply {
                setMediaItem(MediaItem.fromUri(ApiConfig.mediaUrl(video.path)))
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    !MediaAudio.busy,
                )
                prepare()
                playWhenReady = true
            }
        }

        // The flags are kept as MutableState objects, not only as delegated vars, so the same
        // instances can be passed to ChatVideoPageListener while the UI reads them through the
        // delegates.
        val playingState = remember { mutableStateOf(true) }
        var isPlaying by playingState
        val firstFrameState = remember { mutableStateOf(false) }
        val firstFrameRendered by firstFrameState
        val errorState = remember { mutableStateOf(false) }
        val isError by errorState
        var current by remember { mutableLongStateOf(0L) }
        // Starts from the meta duration in seconds converted to ms, so 12.5 gives 12500, or 0 when
        // unknown.
        val durationState = remember { mutableLongStateOf(((video.duration ?: 0.0) * 1000).toLong()) }
        val duration by durationState
        // Non-null while the slider is being dragged, and it then overrides the displayed time.
        var dragFraction by remember { mutableStateOf<Float?>(null) }

        // The listener is added once per player, and cleanup is handed to ChatVideoPageDisposable
        // with the player and the listener.
        DisposableEffect(player) {
            val listener = ChatVideoPageListener(player, playingState, firstFrameState, durationState, errorState)
            player.addListener(listener)
            ChatVideoPageDisposable(player, listener)
        }
        // The position is sampled every 200ms for this player's whole life but not written during
        // a drag, so the thumb does not jump back under the finger.
        LaunchedEffect(player) {
            while (true) {
                if (dragFraction == null) current = player.currentPosition
                delay(200)
            }
        }

        // The built-in controller is off because the controls are drawn in Compose; fit resizing
        // keeps the whole frame visible, and the shutter is made transparent.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; setShutterBackgroundColor(android.graphics.Color.TRANSPARENT); layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); this.player = player } },
            modifier = Modifier.fillMaxSize(),
        )

        // The poster is laid over the player view until the first frame is reported.
        if (!firstFrameRendered) {
            video.poster?.let {
                AuthenticatedImage(it, Modifier.fillMaxWidth().heightIn(max = 600.dp), true)
            }
        }

        when {
            // An error takes priority over the play and pause buttons.
            isError -> {
                Text(
                    "Не удалось воспроизвести видео",
                    style = mFont(15f, FontWeight.SemiBold, Color.White),
                    textAlign = TextAlign.Center,
                )
            }
            !isPlaying -> {
                Box(
                    Modifier.clickable {
                        // The local flag is also set at once, so the button changes without
                        // waiting for the player.
                        player.play()
                        isPlaying = true
                    },
                    contentAlignment = Alignment.TopStart,
                ) { PlayCircle(56.dp) }
            }
            // Во время воспроизведения показываем паузу только когда панель на экране.
            showControls -> {
                Box(
                    Modifier.size(56.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)).clickable {
                        player.pause(); isPlaying = false
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    MIconWord("pause", "Пауза", 20.dp, Color.White, 2.4f)
                }
            }
        }

        // The time row sits 110dp above the navigation bar inset.
        if (showControls) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 110.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // During a drag the time follows the finger: a duration of 90000ms with fraction
                // 0.5 shows 45000ms.
                val displayMs = dragFraction?.let { (duration * it).toLong() } ?: current
                Text(
                    mediaClock(displayMs / 1000.0),
                    style = mFont(13f, color = Color.White).copy(fontFeatureSettings = "tnum"),
                )
                // With an unknown duration of 0 the slider stays at 0, and a release seeks to 0.
                Slider(
                    value = if (duration > 0) (displayMs.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                    onValueChange = { dragFraction = it },
                    onValueChangeFinished = {
                        dragFraction?.let {
                            // The seek happens only on release, using the last dragged fraction;
                            // dragFraction is then cleared so that polling updates the time again.
                            player.seekTo((it * duration).toLong())
                        }
                        dragFraction = null
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                    ),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    mediaClock(duration / 1000.0),
                    style = mFont(13f, color = Color.White).copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

suspend fun saveVideoWithNotice(context: Context, path: String): String {
    // Returns the notice text for the caller to show; the save itself is done by
    // saveChatVideoToGallery.
    val saved = saveChatVideoToGallery(context, path)
    return if (saved) "Видео сохранено" else "Не удалось сохранить видео"
}
