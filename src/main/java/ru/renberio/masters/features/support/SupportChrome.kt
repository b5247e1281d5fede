/*
 * Chat-screen drawing and motion helpers: a spring and a press-scale modifier, a looping float, a
 * dotted background, a bubble outline with an optional tail, delivery ticks, message text with a
 * time/status block, a typing indicator, header pieces, a mic/send toggle, an emoji sheet and an
 * edge-swipe back gesture. tgBubblePath builds the outline that bubbleBackground fills, and
 * TypingBubble reuses it. loopFloat drives the typing dots and returns fixed values when
 * StaticShots.enabled is set. swiftSpring drives MicSendMorph's progress, and that progress
 * decides which of the two overlaid buttons is drawn. EdgeSwipeBack keeps one Animatable offset:
 * drag callbacks snap it, release animations settle it, and onBack runs only after the content has
 * slid fully off.
 */
package ru.renberio.masters.features.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.PI
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.SendPill
import ru.renberio.masters.core.ui.design.mFont

/** Spring-анимация по response (в сек) и damping: stiffness = (2π / response)². */
fun <T> swiftSpring(response: Float, damping: Float): SpringSpec<T> {
    // Response is the period in seconds, so the angular frequency 2π/response is squared to give
    // stiffness; for example, response 0.18 gives about 34.9 rad/s and a stiffness of about 1218.
    // The math is done in Double and converted to Float at the end.
    val stiffness = (2.0 * PI / response).let { (it * it).toFloat() }
    return spring(dampingRatio = damping, stiffness = stiffness)
}

// Press-эффект: сжатие при нажатии (scale 0.94, 120мс) и клик без индикации.
@Composable
fun Modifier.scaleClick(enabled: Boolean = true, pressedScale: Float = 0.94f, onClick: () -> Unit): Modifier {
    // The remembered source is shared by the pressed-state reader and clickable, so press events
    // reach the scale animation.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // While pressed, the scale heads toward pressedScale and returns to 1 on release, each over
    // 120 ms, starting from the current value.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = tween(120), label = "scaleClick",
    )
    // Because indication is null, the shrink is the only press feedback; with enabled false,
    // presses never register and the scale stays 1.
    return this.scale(scale).clickable(
        interactionSource = source, indication = null, enabled = enabled,
        role = Role.Button, onClick = onClick,
    )
}

// Бесконечная анимация туда-обратно; при StaticShots — фиксированное значение staticValue.
@Composable
fun loopFloat(
    initialValue: Float, targetValue: Float, durationMillis: Int,
    delayMillis: Int = 0, staticValue: Float = targetValue, label: String = "loop",
): Float {
    // In static mode no transition is created and every call returns staticValue, which defaults
    // to targetValue.
    if (StaticShots.enabled) return staticValue
    val transition = rememberInfiniteTransition(label = label)
    // The symmetric ease-in-out curve with Reverse mode swings initial→target→initial; StartOffset
    // delays only the first cycle, so staggered callers stay shifted by delayMillis on every later
    // cycle.
    val value by transition.animateFloat(
        initialValue = initialValue, targetValue = targetValue,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = CubicBezierEasing(.42f, 0f, .58f, 1f)),
            repeatMode = RepeatMode.Reverse, initialStartOffset = StartOffset(delayMillis),
        ), label = label,
    )
    return value
}

// --- Фон и пузыри ------------------------------------------------------------

@Composable
fun ChatPatternBackground(modifier: Modifier = Modifier) {
    val bg = M.c.chatBg
    val pattern = M.c.chatPattern
    Canvas(modifier.fillMaxSize()) {
        // The base fill goes first so the three dot layers draw over it.
        drawRect(bg)
        // Три слоя точек: шаг сетки, радиус и смещение точки внутри клетки (доля шага).
        val shifted = listOf(
            listOf(62f, 3f, 0.2f, 0.3f),
            listOf(94f, 5f, 0.7f, 0.6f),
            listOf(48f, 2f, 0.45f, 0.85f),
        ).map { (step, r, fx, fy) ->
            listOf(step * density, r * density, fx, fy)
        }
        // Each layer tiles a grid, and the loops run one step past width and height so edge cells
        // still place their dot; at density 2 the 62dp layer uses a 124px step, giving x = 0, 124,
        // …, 1116 on a 1080px canvas (10 columns).
        shifted.forEach { (step, r, fx, fy) ->
            var y = 0f
            while (y < size.height + step) {
                var x = 0f
                while (x < size.width + step) {
                    // The dot sits at a fixed fraction of its cell; with a 124px step and fx 0.2,
                    // it lands 24.8px right of the cell's left edge.
                    drawCircle(pattern, radius = r, center = Offset(x + step * fx, y + step * fy))
                    x += step
                }
                y += step
            }
        }
    }
}

// Контур пузыря сообщения: скруглённые углы и необязательный хвост снизу.
fun tgBubblePath(size: Size, mine: Boolean, tail: Boolean, density: Float, first: Boolean = true): Path {
    val w = size.width; val h = size.height
    // The large radius is capped at half the width and height so opposite arcs cannot cross; at
    // density 3 and w = 80, 51px is cut to 40px.
    val rr = minOf(17f * density, w / 2, h / 2)
    val rs = minOf(6f * density, rr) // малый радиус для сгруппированных углов
    // Верхние углы: малый радиус у продолжающих пузырей группы.
    val gapLeft = if (mine || first) rr else rs
    val gapRight = if (mine && !first) rs else rr
    // The tail side gets radius 0 so the tail meets a square corner; without a tail that side gets
    // the small radius, and the other bottom corner always uses rr.
    val bl = if (mine) rr else if (tail) 0f else rs
    val br = if (mine) { if (tail) 0f else rs } else rr
    val p = Path()
    // The outline runs clockwise from the top edge, and each arc uses a 2r square in its corner; a
    // zero radius skips the arc and leaves a sharp corner.
    p.moveTo(gapLeft, 0f)
    p.lineTo(w - gapRight, 0f)
    // With forceMoveTo false, arcTo first joins the arc to the current point with a straight line,
    // keeping the outline one contour.
    if (gapRight > 0f) p.arcTo(Rect(w - gapRight * 2, 0f, w, gapRight * 2), -90f, 90f, false)
    p.lineTo(w, h - br)
    if (br > 0f) p.arcTo(Rect(w - br * 2, h - br * 2, w, h), 0f, 90f, false)
    p.lineTo(bl, h)
    if (bl > 0f) p.arcTo(Rect(0f, h - bl * 2, bl * 2, h), 90f, 90f, false)
    p.lineTo(0f, gapLeft)
    if (gapLeft > 0f) p.arcTo(Rect(0f, 0f, gapLeft * 2, gapLeft * 2), 180f, 90f, false)
    p.close()
    // The tail is a second closed subpath added to the same Path, so one drawPath fills body and
    // tail together.
    if (tail) {
        // Хвост выступает на 6dp за нижний угол: у исходящих справа, у входящих слева.
        if (mine) {
            // At density 2 the tail starts 26px above the bottom on the right edge, curves through
            // a control point 4px above the bottom, ends 12px outside the edge, and returns to the
            // corner.
            p.moveTo(w, h - 13 * density)
            p.quadraticTo(w, h - 2 * density, w + 6 * density, h)
            p.lineTo(w, h)
        } else {
            p.moveTo(0f, h - 13 * density)
            p.quadraticTo(0f, h - 2 * density, -6 * density, h)
            p.lineTo(0f, h)
        }
        p.close()
    }
    return p
}

/**
 * The path is rebuilt on every draw with first left at its default of true, so the top corners
 * follow the rules for a first bubble; the tail reaches 6dp past the bounds, and drawBehind itself
 * does not clip it.
 */
fun Modifier.bubbleBackground(color: Color, mine: Boolean, tail: Boolean) = this.drawBehind {
    val path = tgBubblePath(size, mine, tail, density)
    // The shadow is the same path shifted 1dp down in 8% black, drawn before the fill so only its
    // lower edge shows.
    translate(top = 1f * density) { drawPath(path, Color.Black.copy(alpha = 0.08f)) }
    drawPath(path, color)
}

@Composable
fun TickMarks(checked: Boolean, color: Color) {
    // Progress f animates from 0 to 1 over 180 ms when checked turns true, and back when it turns
    // false.
    val f by animateFloatAsState(targetValue = if (checked) 1f else 0f, animationSpec = tween(180), label = "ticks")
    Canvas(Modifier.size(width = 16.dp, height = 11.dp)) {
        // Tick points are written on a 16×11 unit grid and scaled to the canvas by these factors.
        val sx = size.width / 16f; val sy = size.height / 11f
        // Две галочки: вторая проявляется и встаёт на место по мере прогресса.
        val stroke = Stroke(width = 1.6f * density, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun tick(points: List<Pair<Float, Float>>, offset: Float, alpha: Float) {
            val path = Path()
            points.forEachIndexed { i, (px, py) ->
                val x = (px + offset) * sx
                if (i == 0) path.moveTo(x, py * sy) else path.lineTo(x, py * sy)
            }
            drawPath(path, color.copy(alpha = color.alpha * alpha), style = stroke)
        }
        // The first tick is always opaque and slides 1.8 units left as f reaches 1; the second
        // starts 3.5 units left at alpha 0 and settles in place at full alpha. At f = 0.5 the
        // offsets are -0.9 and -1.75, and the second tick's alpha is 0.5.
        tick(listOf(3f to 6.5f, 6.5f to 10f, 13f to 2.5f), -1.8f * f, 1f)
        tick(listOf(7.5f to 9.2f, 8.5f to 10f, 15f to 2.5f), -3.5f * (1f - f), f)
    }
}

// Текст сообщения с метой (время + статус) в правом нижнем углу. После текста
// добавляются пробелы фиксированной ширины (U+2007), резервирующие место под мету.
@Composable
fun MessageTextWithMeta(text: String, time: String, state: MessageState?, metaColor: Color, body: AnnotatedString = AnnotatedString(text)) {
    // The time/status block is built once as a lambda and used by both the empty-text and the
    // overlay layouts.
    val meta: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(time, style = mFont(12f, color = metaColor).copy(fontFeatureSettings = "tnum"))
            // A null state shows only the time, Pending shows a clock, Read shows both ticks, and
            // any other state shows the first tick alone because the second has alpha 0.
            when (state) {
                null -> Unit
                MessageState.Pending -> MIcon("clock", 10.5.dp, metaColor, strokeWidth = 2.2f)
                else -> TickMarks(checked = state == MessageState.Read, color = metaColor)
            }
        }
    }
    // With empty text there is nothing to wrap, so the block is simply right-aligned across the
    // full width.
    if (text.isEmpty()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { meta() }
        return
    }
    // Резерв под мету: длина времени плюс место под значок статуса.
    val n = time.length + (if (state == null) 1 else 4)
    val onTextColor = M.c.textPrimary
    Box(contentAlignment = Alignment.TopStart) {
        // Основной текст 16sp, хвост-заполнитель 12sp.
        val tailSize = 12.sp
        val annotated = buildAnnotatedString {
            append(body)
            // Figure spaces have a fixed digit width, so the reserved run matches the tabular time
            // digits. The extra run lengthens the last line or wraps it to a new one, so the
            // overlaid block lands on blank space instead of text.
            withStyle(SpanStyle(fontSize = tailSize)) { append("  " + "\u2007".repeat(n)) }
        }
        Text(annotated, style = mFont(16f, color = onTextColor))
        // The Box takes the Text's size, so BottomEnd places the block over the reserved spaces,
        // nudged 2dp right and down.
        Box(
            Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp),
            contentAlignment = Alignment.TopStart,
        ) { meta() }
    }
}

// Индикатор набора: входящий пузырь с тремя точками 7dp, прыгающими на 3dp
// (фаза 600мс, задержка 200мс между точками).
@Composable
fun TypingBubble() {
    val dotColor = M.c.textSecondary
    Row(
        Modifier
            .bubbleBackground(M.c.bubbleIn, mine = false, tail = true)
            .padding(horizontal = 13.dp, vertical = 11.dp)
            .semantics(mergeDescendants = false) { contentDescription = "печатает" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each dot has its own infinite transition, started 0, 200 and 400 ms late. Progress t
        // lifts it up to 3dp and raises alpha from 0.3 to 1. In static mode the middle dot gets t
        // = 1, and the outer dots get t = 0.3, which gives a 0.9dp lift and alpha 0.51.
        repeat(3) { i ->
            val t = loopFloat(0f, 1f, 600, delayMillis = i * 200,
                staticValue = if (i == 1) 1f else 0.3f, label = "dot$i")
            // Значение = сдвиг вверх в dp.
            Box(
                Modifier.offset(y = (-3 * t).dp).size(7.dp)
                    .alpha(0.3f + 0.7f * t)
                    .background(dotColor, CircleShape),
            )
        }
    }
}

// --- Шапка чата --------------------------------------------------------------

// Кнопка «Назад» без фона; минимальная зона нажатия 62×44dp.
@Composable
fun ChatBackButton(onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // Padding comes after clickable, so the whole area of at least 62×44dp responds, including the
    // 6dp inset; the null indication means no ripple.
    Box(
        Modifier.widthIn(min = 62.dp).heightIn(min = 44.dp)
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .padding(start = 6.dp)
            .semantics(mergeDescendants = false) { contentDescription = "Назад" },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MIcon("chevLeft", 22.dp, M.c.accent1, strokeWidth = 2.6f)
            Text("Назад", style = mFont(17f, color = M.c.accent1), maxLines = 1)
        }
    }
}

// Закреплённая плашка: заголовок, подробность и кнопка действия; разделитель сверху.
@Composable
fun PinnedBar(title: String, meta: String, actionLabel: String, onAction: () -> Unit) {
    val c = M.c
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // IntrinsicSize.Min sets the row height from its content, so the 2dp accent bar's
        // fillMaxHeight matches the two-line text column.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(2.dp).fillMaxHeight().background(c.accent1, RoundedCornerShape(1.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(title, style = mFont(13.5f, FontWeight.SemiBold, color = c.accent1), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(meta, style = mFont(14f, color = c.textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // scaleClick comes before background and padding, so the whole pill shrinks when
            // pressed.
            Text(
                actionLabel,
                Modifier.scaleClick(onClick = onAction)
                    .background(c.accent1, CircleShape).padding(horizontal = 12.dp, vertical = 7.dp),
                style = mFont(13.5f, FontWeight.SemiBold, Color.White),
            )
        }
        // The 0.5dp separator is placed after the row in the Box, so it draws over the row's top
        // edge.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator).align(Alignment.TopCenter))
    }
}

// --- Композер ----------------------------------------------------------------

@Composable
fun MicSendMorph(hasText: Boolean, recording: Boolean, enabled: Boolean, onSend: () -> Unit, onMic: () -> Unit) {
    // The spring has damping 0.8, below 1, so t can overshoot slightly past 0 or 1; the maxOf
    // clamps keep the scale positive during that overshoot.
    val t by animateFloatAsState(targetValue = if (hasText) 1f else 0f, animationSpec = swiftSpring(0.18f, 0.8f), label = "morph")
    val c = M.c
    Box(Modifier.height(36.dp).widthIn(min = 36.dp), contentAlignment = Alignment.Center) {
        // Кнопки микрофона и отправки наложены и сменяют друг друга поворотом с масштабом.
        Box(
            Modifier.size(36.dp)
                .graphicsScaleRotate(maxOf(1f - t, 0.01f), 90f * t, 1f - t)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = enabled && !hasText, role = Role.Button, onClick = onMic)
                .semantics(mergeDescendants = false) { contentDescription = if (recording) "Отправить голосовое" else "Голосовое" },
            contentAlignment = Alignment.Center,
        ) {
            // While recording, a red circle with a white rounded square replaces the mic icon.
            if (recording) {
                // Во время записи — красная кнопка «стоп».
                Canvas(Modifier.size(26.dp)) {
                    drawCircle(c.statusCancel)
                    // The square's side is 34% of the canvas, about 8.8dp on 26dp, centred by
                    // halving the leftover space.
                    val s = size.width * 0.34f
                    drawRoundRect(
                        Color.White, topLeft = Offset((size.width - s) / 2, (size.height - s) / 2),
                        size = Size(s, s), cornerRadius = CornerRadius(2f * density),
                    )
                }
            } else {
                MIconWord("mic", "Голос", 20.dp, c.textSecondary, 1.7f)
            }
        }
        // The send pill (wider than the mic, with its word) is laid out only while it shows.
        if (t > 0f) SendPill("up", "Отправить",
            Modifier.height(36.dp).graphicsScaleRotate(maxOf(t, 0.01f), -90f * (1f - t), t)
                .background(c.accent1, CircleShape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = enabled && hasText, role = Role.Button, onClick = onSend)
                .semantics(mergeDescendants = false) { contentDescription = "Отправить" }
                .padding(horizontal = 10.dp),
        )
    }
}

/**
 * A single graphics layer applies equal X/Y scale, Z rotation and alpha around the layer's
 * transform origin, which is the centre by default.
 */
fun Modifier.graphicsScaleRotate(scale: Float, rotation: Float, alpha: Float): Modifier =
    this.graphicsLayer { scaleX = scale; scaleY = scale; rotationZ = rotation; this.alpha = alpha }

// Лист выбора эмодзи: сетка из 32 эмодзи, по 8 в ряд.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmojiPickerSheet(onEmoji: (String) -> Unit, onDismiss: () -> Unit) {
    // The 32 entries split into 4 full rows of 8; a shorter last row would stretch its weight-1
    // cells across the full width.
    val emojis = listOf("👍","👌","🙏","\u2764\uFE0F","🔥","🎉","⚡","🤔","😊","😂","😅","😉","😎","🙂","😔","😢","😡","👋","✅","❌","⏰","📍","📷","🔧","🛠","🔩","💡","🧾","💰","🚗","🏠","📞")
    val c = M.c
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheet,
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = c.sheetBg,
        dragHandle = { Box(Modifier.padding(top = 6.dp).size(width = 36.dp, height = 5.dp).background(c.textSecondary.copy(alpha = .45f), CircleShape)) },
    ) {
        Column(
            Modifier.fillMaxWidth().height(250.dp - 11.dp).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            emojis.chunked(8).forEach { rowEmojis ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    rowEmojis.forEach { emoji ->
                        Box(
                            Modifier.weight(1f).height(40.dp).scaleClick { onEmoji(emoji) },
                            contentAlignment = Alignment.Center,
                        ) { Text(emoji, style = mFont(28f)) }
                    }
                }
            }
        }
    }
}

@Composable
fun EdgeSwipeBack(onBack: () -> Unit, content: @Composable () -> Unit) {
    // The offset is in pixels, with 0 meaning the content is at rest.
    val dx = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width in pixels is both the drag clamp and the base of the 20% commit threshold;
        // pointerInput is keyed on it, so gesture detection restarts when the width changes.
        val wPx = with(density) { maxWidth.toPx() }
        Box(
            Modifier.fillMaxSize()
                // Контент сдвигается вслед за свайпом от левого края.
                .offset { IntOffset(dx.value.roundToInt(), 0) },
        ) {
            content()
            // The 22dp strip is placed after content, so it sits above it at the left edge and
            // receives the drag.
            Box(
                Modifier.width(22.dp).fillMaxHeight().align(Alignment.CenterStart)
                    .pointerInput(wPx) {
                        // startedAtEdge keeps its value between callbacks of one gesture.
                        // onDragStart stops any running settle so the finger takes over from the
                        // current offset. Each drag delta is snapped in with the offset kept
                        // between 0 and the full width. onDragCancel animates back to rest.
                        var startedAtEdge = false
                        detectHorizontalDragGestures(
                            onDragStart = { ofs ->
                                startedAtEdge = ofs.x < 22.dp.toPx()
                                if (startedAtEdge) scope.launch { dx.stop() }
                            },
                            onHorizontalDrag = { change, delta ->
                                if (!startedAtEdge) return@detectHorizontalDragGestures
                                change.consume()
                                scope.launch { dx.snapTo((dx.value + delta).coerceIn(0f, wPx)) }
                            },
                            onDragEnd = {
                                if (!startedAtEdge) return@detectHorizontalDragGestures
                                startedAtEdge = false
                                if (dx.value > wPx * 0.2f) {
                                    // Past 20% of the width (216px on 1080px), the content slides
                                    // fully off in 180 ms, onBack runs, and the offset snaps back
                                    // to 0. Below the threshold it animates back to rest.
                                    scope.launch { dx.animateTo(wPx, tween(180)); onBack(); dx.snapTo(0f) }
                                } else scope.launch { dx.animateTo(0f, tween(180)) }
                            },
                            onDragCancel = { scope.launch { dx.animateTo(0f, tween(180)) } },
                        )
                    }
            )
        }
    }
}
