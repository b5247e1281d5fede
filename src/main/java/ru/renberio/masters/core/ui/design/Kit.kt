/*
 * Shared Compose building blocks: a cached vector icon drawer, press and card modifiers, a set of
 * buttons and pills, section labels and separators, a segmented control with a sliding thumb, a
 * toast overlay, initials avatars and a drawn logo. Icon drawing runs through glyphFor, which
 * parses path data into a process-wide cache, and MIcon then scales the 24-unit glyph to its size;
 * MIconWord, SendPill and the toast build on MIcon. Every button here routes its tap through
 * Modifier.pressable, which keeps its own interaction source so the press scale follows the same
 * press that clickable sees. The toast overlay reads MasterToast's text and ok flag to decide what
 * to show.
 */
package ru.renberio.masters.core.ui.design

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/**
 * Entries are never evicted. A name missing from MIconPaths.all has no entry, so MIcon
 * draws nothing for it rather than failing.
 */
private val pathCache = HashMap<String, Pair<Path, Color>?>()
/**
 * Kotlin's getOrPut treats a stored null as absent, so a name with no path is looked up in
 * MIconPaths.all again on every call. A name that is found is parsed once, and later calls return
 * the same Path. PathParser reads the path-data string, and toPath turns it into a drawable Path
 * paired with the name's colour.
 */
private fun glyphFor(name: String): Pair<Path, Color>? = pathCache.getOrPut(name) {
    MIconPaths.all[name]?.let { (d, color) -> PathParser().parsePathString(d).toPath() to color }
}

@Composable
fun MIcon(name: String, size: Dp = 22.dp, tint: Color = M.c.textPrimary,
          strokeWidth: Float = 2f, modifier: Modifier = Modifier) {
    // Re-read only when name changes. Parsing itself happens once per name across all icons,
    // because glyphFor memoizes in pathCache.
    val glyph = remember(name) { glyphFor(name) }
    // Worked example: 22.dp at density 2 is a 44 px canvas, so scale is 44 / 24 ≈ 1.83. With the
    // default strokeWidth 2f the rim is 1 grid unit, about 1.83 px on screen. minDimension keeps
    // the glyph square if a caller's modifier makes the canvas non-square.
    Canvas(modifier.size(size)) {
        // Icon paths use a 24-unit grid. The rim is drawn inside the scale transform, so its width
        // (half of strokeWidth) is in grid units and scales too.
        val scale = this.size.minDimension / 24f
        // The pivot is the top-left corner, so the scaled 24-unit grid starts at the canvas origin
        // and covers the canvas.
        withTransform({ scale(scale, scale, pivot = androidx.compose.ui.geometry.Offset.Zero) }) {
            // A null glyph leaves the canvas empty, but the canvas still takes its full size in
            // layout. The fill below mixes 60% of the name's colour with 40% of the tint.
            glyph?.let { (path, color) ->
                // A solid shape in the name's colour, blended with the caller's tint (which the caller
                // picks to show on its background) and rimmed in it, so it stays readable there.
                drawPath(path, color = lerp(color, tint, 0.4f))
                // The rim is drawn after the fill, so it sits over the shape's edge, half inside
                // and half outside. Round joins round off the rim's corners.
                drawPath(path, color = tint, style = Stroke(width = strokeWidth / 2,
                    join = androidx.compose.ui.graphics.StrokeJoin.Round))
            }
        }
    }
}

/** The placeholder of a button that shows only an icon, with the button's short word under it. */
@Composable
fun MIconWord(name: String, word: String, size: Dp, tint: Color, strokeWidth: Float = 2f, wordSize: Float = 9f) =
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Icon and word share one tint. The Column is as wide as its wider child, so a long word
        // widens the whole placeholder instead of wrapping, because it has one line and softWrap
        // is false.
        MIcon(name, size, tint, strokeWidth)
        Text(word, style = mFont(wordSize, FontWeight.Medium, tint), maxLines = 1, softWrap = false)
    }

/** The composer's accent send button: its icon and word in a pill ([modifier] sizes and paints the pill). */
@Composable
fun SendPill(icon: String, word: String,
             modifier: Modifier = Modifier.height(34.dp).clip(CircleShape).background(M.c.accent1).padding(horizontal = 10.dp)) {
    // Passing any modifier replaces the whole default chain rather than adding to it. A caller
    // that passes its own modifier must therefore supply the height, clip, background and padding
    // itself.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text are always white, whatever background the modifier paints. At this size
        // the 2.8f stroke gives a 1.4-unit rim.
        MIcon(icon, 16.dp, Color.White, strokeWidth = 2.8f)
        Text(word, style = mFont(13f, FontWeight.SemiBold, Color.White), maxLines = 1)
    }
}

/**
 * The clip comes first, so anything drawn later through this modifier is cut to the rounded shape;
 * then the fill and a 1.dp border are painted. With an accent, the fill is the accent at 22% alpha
 * and the border is the accent at 40%. Without one, both come from M.c's glass colours.
 */
@Composable
fun Modifier.glassCard(accent: Color? = null, cornerRadius: Dp = 22.dp): Modifier {
    val c = M.c
    val shape = RoundedCornerShape(cornerRadius)
    return this
        .clip(shape)
        .background(color = accent?.copy(alpha = 0.22f) ?: c.glassFill, shape = shape)
        .border(1.dp, accent?.copy(alpha = 0.40f) ?: c.glassBorder, shape)
}

/**
 * Padding comes before clip and background, so the 12.dp on each side is a transparent margin
 * outside the rounded surface, not space inside it.
 */
@Composable
fun Modifier.insetGroup(cornerRadius: Dp = 12.dp): Modifier {
    val c = M.c
    val shape = RoundedCornerShape(cornerRadius)
    return this
        .padding(horizontal = 12.dp)
        .clip(shape)
        .background(c.surface, shape)
}

@Composable
fun Modifier.pressable(
    enabled: Boolean = true, scaleDown: Float = 0.98f,
    dim: Float = 1f, haptic: Boolean = false, onClick: () -> Unit,
): Modifier {
    // One source is kept per call site across recompositions. The same object feeds both the
    // pressed state and clickable, which ties them together.
    val source = remember { MutableInteractionSource() }
    // pressed comes from the same source handed to clickable below. With indication = null, the
    // scale, and the dim when one is given, are the only press feedback.
    val pressed by source.collectIsPressedAsState()
    // The value animates from 1 to scaleDown (0.98 by default) while the press is held, and back
    // to 1 on release, with Motion.micro() both ways.
    val s by animateFloatAsState(
        if (pressed) scaleDown else 1f, Motion.micro(), label = "press")
    // The view is read during composition because the click lambda runs outside it.
    val view = LocalView.current
    return this
        .scale(s)
        .then(if (pressed && dim < 1f) Modifier.alpha(dim) else Modifier)
        .clickable(interactionSource = source, indication = null, enabled = enabled,
            role = Role.Button) {
            // When enabled is false, clickable neither fires nor reports a press, so there is no
            // scale, dim or haptic. The tick is sent before onClick runs.
            if (haptic) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onClick()
        }
}

/**
 * Primary and Danger draw white text on a filled accent or cancel colour. Red and Ghost fall to
 * the else branch, so they sit on the plain surface with cancel-coloured or accent-coloured text.
 */
@Composable
fun BigButton(text: String, kind: BigKind = BigKind.Primary, enabled: Boolean = true,
              modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = M.c
    val bg = when (kind) {
        BigKind.Primary -> c.accent1
        BigKind.Danger -> c.statusCancel
        else -> c.surface
    }
    // This when has no else and names four kinds, so it compiles only while those four are every
    // BigKind. A new kind must be added here, and it would get the surface background above by
    // default.
    val fg = when (kind) {
        BigKind.Primary, BigKind.Danger -> Color.White
        BigKind.Red -> c.statusCancel
        BigKind.Ghost -> c.accent1
    }
    // pressable comes before clip and background, so the press scale also shrinks the painted
    // rounded shape. When disabled, only the background fades to half alpha; the text keeps its
    // full colour.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .pressable(enabled = enabled, onClick = onClick)
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) bg else bg.copy(alpha = 0.5f))
    ) {
        Text(text, style = mFont(17f, FontWeight.SemiBold, fg))
    }
}

/** Заполненная кнопка цветом акцента. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true,
                  modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The chain is in the same order as BigButton's, but the height comes from 14.dp of vertical
    // padding around the text instead of a fixed 50.dp.
    val c = M.c
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .pressable(enabled = enabled, onClick = onClick)
            .clip(RoundedCornerShape(16.dp))
            .background(c.accent1.copy(alpha = if (enabled) 1f else 0.5f))
            .padding(vertical = 14.dp)
    ) {
        Text(text, style = mFont(15.5f, FontWeight.SemiBold, c.onAccent))
    }
}

/** Стеклянная вторичная кнопка. */
@Composable
fun SecondaryButton(text: String, enabled: Boolean = true,
                    modifier: Modifier = Modifier, onClick: () -> Unit) {
    // enabled only gates the tap through pressable. The fill and border colours do not change with
    // it.
    val c = M.c
    val shape = RoundedCornerShape(16.dp)
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .pressable(enabled = enabled, onClick = onClick)
            .clip(shape)
            .background(c.glassFill)
            .border(1.dp, c.glassBorder, shape)
            .padding(vertical = 13.dp)
    ) {
        Text(text, style = mFont(14.5f, FontWeight.SemiBold, c.textPrimary))
    }
}

/** Текстовая кнопка цветом тонального акцента. */
@Composable
fun GhostButton(text: String, enabled: Boolean = true,
                modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = M.c
    // There is no box or fill here. The text itself is the tap target, and its deeper 0.96 press
    // scale applies only to the text.
    Text(
        text, style = mFont(14f, FontWeight.SemiBold, c.accent1),
        modifier = modifier.pressable(enabled = enabled, scaleDown = 0.96f, onClick = onClick),
    )
}

/** Деструктивная стеклянная кнопка. */
@Composable
fun DangerButton(text: String, enabled: Boolean = true,
                 modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The cancel colour is used at three strengths: 12% for the fill, 35% for the border and full
    // for the text.
    val c = M.c
    val shape = RoundedCornerShape(16.dp)
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .pressable(enabled = enabled, onClick = onClick)
            .clip(shape)
            .background(c.statusCancel.copy(alpha = 0.12f))
            .border(1.dp, c.statusCancel.copy(alpha = 0.35f), shape)
            .padding(vertical = 13.dp)
    ) {
        Text(text, style = mFont(14.5f, FontWeight.SemiBold, c.statusCancel))
    }
}

/**
 * Kotlin's uppercase() uses the invariant locale, so the label's casing does not depend on the
 * device language. One colour drives the 14% fill, the 35% border and the text.
 */
@Composable
fun StatusChipLabel(text: String, color: Color) {
    val shape = RoundedCornerShape(9.dp)
    Text(
        text.uppercase(), modifier = Modifier
            .clip(shape).background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.35f), shape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        style = mFont(11f, FontWeight.Bold, color).copy(letterSpacing = 0.4.sp),
    )
}

/** Мягкая пилюля. */
@Composable
fun SoftPill(text: String, color: Color) {
    // Unlike StatusChipLabel, the text keeps its case and has no border.
    Text(
        text, style = mFont(11.5f, FontWeight.SemiBold, color),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.15f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        maxLines = 1,
    )
}

/** Заполненная пилюля статуса. */
@Composable
fun SolidPill(text: String, color: Color, darkText: Boolean) {
    // A fixed 24.dp height with a circle clip gives fully rounded ends at any text width. darkText
    // switches the text to black at 82% alpha; otherwise the text is white.
    Box(contentAlignment = Alignment.Center,
        modifier = Modifier.height(24.dp).clip(CircleShape).background(color)
            .padding(horizontal = 9.dp)) {
        Text(text, maxLines = 1,
            style = mFont(11f, FontWeight.ExtraBold,
                if (darkText) Color.Black.copy(alpha = 0.82f) else Color.White))
    }
}

@Composable
fun SectionLabel(text: String, trailing: String? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 28.dp, top = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only the label is uppercased; the trailing text keeps its case.
        Text(
            text.uppercase(),
            style = mFont(13f, color = M.c.textSecondary)
        )
        // The Spacer takes all the width the two texts leave, which pushes the trailing text to
        // the end edge.
        Spacer(Modifier.weight(1f))
        if (trailing != null) Text(
            trailing,
            style = mFont(13f, color = M.c.textSecondary)
        )
    }
}

@Composable
fun SectionFoot(text: String) {
    val c = M.c
    // It uses the same 28.dp side inset and secondary colour as SectionLabel. Unlike the label,
    // the text keeps its case and may wrap over several lines.
    Text(
        text, Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 6.dp, end = 28.dp),
        style = mFont(13f, color = c.textSecondary)
    )
}

@Composable
fun RowSeparator(startInset: Dp = 16.dp) {
    val c = M.c
    // Padding is applied before height and background, so the 0.5.dp line starts startInset in
    // from the start edge and the inset stays unpainted.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = startInset)
            .height(0.5.dp)
            .background(c.separator)
    )
}

// ── Сегментированный переключатель с анимированным ползунком ────────────────
@Composable
fun <T> MSegmented(items: List<SegItem<T>>, value: T, onSelect: (T) -> Unit,
                   modifier: Modifier = Modifier) {
    val c = M.c
    val view = LocalView.current
    // This is the outer width in pixels. It stays 0 until the first layout pass, and the thumb is
    // not drawn while it is 0.
    var width by remember { mutableStateOf(0) }
    // The index is -1 when no item holds value. The thumb then rests on the first cell, but no
    // cell is shown as selected.
    val idx = items.indexOfFirst { it.value == value }
    val density = LocalDensity.current
    // The cell width is the inner width (outer width minus 2.dp on each side) split evenly with
    // integer division in pixels. Example: an outer width of 300 px at density 2 gives (300 − 8) /
    // 3 = 97 px per cell for three items, with 1 px left over at the end. An empty list gives 0.dp
    // and never divides.
    val cellW = if (items.isEmpty()) 0.dp else with(density) {
        ((width - 4.dp.roundToPx()) / items.size).toDp()
    }
    // Motion.spring() animates a change of value as a slide from the old cell to the new one. The
    // offset is measured from the inner edge because the thumb sits inside the 2.dp padding.
    val thumbX by androidx.compose.animation.core.animateDpAsState(
        targetValue = idx.coerceAtLeast(0) * cellW,
        animationSpec = Motion.spring(), label = "thumb")
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(c.field)
            .padding(2.dp)
            // измеренная ширина плюс внутренние отступы по 2.dp с каждой стороны
            .onSizeChanged { width = it.width + with(density) { 4.dp.roundToPx() } }) {
        // The thumb is drawn before the Row, so it lies under the labels. The lambda form of
        // offset reads the animated value at placement time, which moves the thumb without
        // recomposing it.
        if (width > 0) Box(
            Modifier
                .offset { IntOffset(thumbX.roundToPx(), 0) }
                .size(cellW, 30.dp)
                .shadow(4.dp, RoundedCornerShape(7.dp),
                    ambientColor = Color.Black.copy(alpha = 0.12f),
                    spotColor = Color.Black.copy(alpha = 0.12f))
                .clip(RoundedCornerShape(7.dp)).background(c.segmentThumb)
        )
        Row(Modifier.fillMaxWidth()) {
            items.forEach { item ->
                val selected = item.value == value
                // The source is handed to clickable only together with indication = null, so taps
                // show no ripple and the moving thumb is the only feedback.
                val iSrc = remember { MutableInteractionSource() }
                Row(
                    Modifier
                        .weight(1f)
                        .height(30.dp)
                        .clickable(interactionSource = iSrc, indication = null) {
                            // Tapping the cell that is already selected does nothing: no haptic
                            // tick and no onSelect call.
                            if (!selected) {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelect(item.value)
                            }
                        }
                        .padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        item.title,
                        style = mFont(
                            13f,
                            if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            c.textPrimary
                        ),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // A badge appears only for positive counts. The 17.dp minimum in both
                    // directions keeps a single digit round, while longer numbers stretch it into
                    // a pill.
                    if (item.badge > 0) {
                        Spacer(Modifier.size(4.dp))
                        Box(
                            Modifier
                                .heightIn(min = 17.dp)
                                .widthIn(min = 17.dp)
                                .clip(CircleShape)
                                .background(c.statusCancel)
                                .padding(horizontal = 4.dp), contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "${item.badge}",
                                style = mFont(11f, FontWeight.Bold, Color.White)
                            )
                        }
                    }
                }
            }
        }
    }
}

/* ── Глобальные тосты ─────────────────────────────────────────────────────── */


/** Всплывающий тост поверх активного экрана; при успехе — с галкой. */
@Composable
fun MasterToastOverlay() {
    // The toast shows while MasterToast.text is non-null; when the ok flag is set, a check icon
    // comes before the text.
    val text = MasterToast.text
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Both enter and exit slide by the toast's full height ({ -it }), so the toast comes from,
        // and goes back to, just above its resting place while it fades.
        AnimatedVisibility(
            visible = text != null,
            enter = slideInVertically(animationSpec = Motion.spring()) { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            Row(
                Modifier
                    .statusBarsPadding()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xEB1F1F1F))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (MasterToast.ok) {
                    // The rim is half of strokeWidth in 24-unit grid units: 3f at 16.dp draws about 1.dp wide.
                    MIcon("check", tint = hex(0x34C759), size = 16.dp, strokeWidth = 3f)
                    Spacer(Modifier.size(8.dp))
                }
                // The content is still composed during the exit animation, after text has become
                // null, so the fallback always gives Text a string. The message is capped at two
                // lines.
                Text(
                    text ?: "", style = mFont(14f, FontWeight.Medium, Color.White),
                    maxLines = 2,
                )
            }
        }
    }
}

/* ── Аватарка-инициалы: градиентный круг c двумя буквами имени ─────────────── */
fun initials(name: String): String {
    // One leading word from the regex is stripped only when whitespace follows it. A name that is
    // only that word, with no space after it, is kept as it is.
    val cleaned = name.replace(Regex("^(Оператор|Мастер)\\s+"), "")
    // The name is split on single spaces and blanks are dropped, so repeated spaces give no empty
    // parts. Tabs and other whitespace do not separate words.
    val parts = cleaned.split(" ").filter { it.isNotBlank() }.take(2)
    // Example: "ann  bo cy" gives the parts ann and bo, and the result is "AB".
    val s = parts.mapNotNull { it.firstOrNull()?.toString() }.joinToString("").uppercase()
    // An empty or all-blank name yields no letters, so "?" is shown instead.
    return s.ifEmpty { "?" }
}

@Composable
fun InitialsAvatar(name: String, gradient: Brush, size: Dp) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(gradient),
    ) {
        // The font size is 0.4 times the diameter's dp value, so a 40.dp avatar gets 16f.
        Text(
            initials(name),
            style = mFont(0.4f * size.value, FontWeight.SemiBold, Color.White),
        )
    }
}

/* ── Векторный логотип ─────────────────────────────────────────────────────── */
@Composable
fun UnionLogo(modifier: Modifier = Modifier) {
    Canvas(modifier.clip(RectangleShape)) {
        // Drawing uses a 512-unit grid, and u converts units to pixels from the shorter side. On a
        // non-square canvas the figures fit the short side from the top-left, while the two
        // background rects fill the whole canvas; the clip keeps strokes from spilling past the
        // bounds.
        val u = size.minDimension / 512f
        drawRect(Brush.verticalGradient(listOf(hex(0x1E293B), hex(0x0F172A), hex(0x090D16))))
        // A radial highlight is centred at the top middle with a 360-unit radius and laid over the
        // three-stop vertical gradient.
        drawRect(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.32f), Color.Transparent),
            Offset(size.width / 2, 0f), 360f * u))
        drawCircle(hex(0x38BDF8, 0.45f), 118f * u, Offset(256f * u, 264f * u), style = Stroke(26f * u))
        // Shapes are painted in order, each over the last: the ring, the open stroked polyline,
        // the filled four-point shape, then three dots.
        drawPath(Path().apply { moveTo(152f * u, 332f * u); lineTo(256f * u, 256f * u); lineTo(360f * u, 332f * u) },
            hex(0x7DD3FC, 0.8f), style = Stroke(22f * u, cap = StrokeCap.Round, join = androidx.compose.ui.graphics.StrokeJoin.Round))
        // The gradient runs between the shape's own corner points (156, 96) and (356, 290), so it
        // spans the shape at any canvas size.
        drawPath(Path().apply {
            moveTo(256f * u, 96f * u); lineTo(356f * u, 290f * u); lineTo(256f * u, 248f * u); lineTo(156f * u, 290f * u); close()
        }, Brush.linearGradient(listOf(hex(0x38BDF8), hex(0x0284C7)),
            Offset(156f * u, 96f * u), Offset(356f * u, 290f * u)))
        drawCircle(Color.White, 28f * u, Offset(144f * u, 340f * u))
        drawCircle(Color.White, 28f * u, Offset(368f * u, 340f * u))
        drawCircle(hex(0x0284C7), 22f * u, Offset(256f * u, 392f * u))
    }
}
