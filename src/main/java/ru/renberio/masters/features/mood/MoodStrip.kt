/*
 * Draws a horizontal strip of mood avatars: a fixed "me" item first, then the other authors from
 * MoodStore.feed, with every item drawn by one shared MoodStripItemContent. MoodAvatar chooses
 * which picture to show, and RingedAvatar frames content in an optional gradient ring. MoodStrip
 * refreshes the store every minute while the Chat tab is current. It also holds two local states,
 * viewer and creating, which it passes to the item content; while either is set, MoodViewer or
 * MoodCreate is shown after the row, and each overlay's dismiss callback resets its state.
 */
package ru.renberio.masters.features.mood

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.AvatarGradient
import ru.renberio.masters.core.ui.design.InitialsAvatar
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.profile.AuthImage
import ru.renberio.masters.features.profile.MyAvatar
import ru.renberio.masters.ui.shell.LocalTabNav

/**
 * Полоса настроений мастеров: сначала своя запись, затем остальные авторы.
 * Тап по автору открывает [MoodViewer], по своей записи — просмотр своих или [MoodCreate]; долгий тап по своей — [MoodCreate].
 */
val MoodUnseenRing = Brush.linearGradient(listOf(hex(0x3390EC), hex(0x34C759)))
/**
 * Both stops are the same grey, so a seen ring is a plain grey circle that still fits any
 * parameter typed as Brush.
 */
val MoodSeenRing = Brush.linearGradient(listOf(hex(0xC7C7CC), hex(0xC7C7CC)))

@Composable
fun MoodAvatar(author: MoodAuthor, size: Dp) {
    // The own entry always uses MyAvatar and ignores author.avatar; other authors fall back to
    // initials, with a gradient chosen by author.id, when avatar is null or empty.
    if (author.mine) MyAvatar(size)
    else {
        val av = author.avatar
        if (!av.isNullOrEmpty()) Box(Modifier.size(size).clip(CircleShape)) { AuthImage(av, Modifier.size(size)) }
        else InitialsAvatar(author.name, AvatarGradient.brush(author.id), size)
    }
}

@Composable
internal fun RingedAvatar(ring: Brush?, gapColor: Color, size: Dp = 60.dp, content: @Composable () -> Unit) {
    // The border takes no space, so with the default 60dp the content gets 60 − 4 × 2.5 = 50dp;
    // with a null ring the outer 2.5dp stays blank and the content size does not change.
    Box(Modifier.size(size).then(if (ring != null) Modifier.border(2.5.dp, ring, CircleShape) else Modifier).padding(2.5.dp).background(gapColor, CircleShape).padding(2.5.dp), contentAlignment = Alignment.Center) { content() }
}

@Composable
fun MoodStrip(modifier: Modifier = Modifier, gapColor: Color = M.c.surface, compact: Boolean = false) {
    val avatarSize = if (compact) 44.dp else 50.dp
    val gap = 10.dp
    // Normal mode gives 10 + 50 = 60dp; compact mode gives 10 + 44 = 54dp.
    val itemW = gap + avatarSize
    val itemSize = if (compact) 56.dp else 64.dp
    val labelSz = if (compact) 11f else 12f
    val c = M.c
    val nav = LocalTabNav.current
    val visible = nav.current == Tab.Chat
    // Keying on visible restarts the coroutine on each tab switch: leaving Chat cancels it inside
    // delay, and returning refreshes at once.
    LaunchedEffect(visible) {
        // Пока открыта вкладка «Чаты», лента перезапрашивается раз в минуту.
        while (visible) { MoodStore.refresh(); delay(60_000) }
    }
    val feed = MoodStore.feed
    // With no feed yet, an empty MoodMe and an empty author list are used, so the "me" item still
    // renders.
    val me = feed?.me ?: MoodMe()
    val authors = feed?.authors ?: emptyList()
    val own = authors.firstOrNull { it.mine }
    // Every author flagged mine is removed here, while own keeps only the first of them.
    val others = authors.filter { !it.mine }
    // Holds the author list and the starting index to view; null means the viewer is closed.
    val viewer = remember { mutableStateOf<Pair<List<MoodAuthor>, Int>?>(null) }
    val creating = remember { mutableStateOf(false) }
    val content = MoodStripItemContent(itemW, me, own, others, authors, creating, viewer, labelSz, c, compact, gapColor, itemSize, avatarSize)

    Column(modifier.fillMaxWidth().background(gapColor).padding(top = if (compact) 4.dp else 8.dp, bottom = if (compact) 4.dp else 8.dp)) {
        // В компактном режиме заголовок секции не показывается.
        if (!compact) Text("НАСТРОЕНИЕ МАСТЕРОВ", Modifier.padding(start = 16.dp, bottom = 6.dp), style = mFont(13f, FontWeight.SemiBold, c.textSecondary).copy(letterSpacing = 0.6.sp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        ) {
            item(key = "me") { content(this) }
            // Keys come from MoodAuthor.key, which keeps item state stable when the list is
            // reordered.
            items(others.size, MoodStripItemKey({ (it as MoodAuthor).key }, others), MoodStripItemContentType(MoodStripItemKeyDefault, others)) { content(this, it) }
        }
    }
    viewer.value?.let { (list, i) ->
        if (i < 0) return@let
        MoodViewer(list, i, me) { viewer.value = null }
    }
    if (creating.value) MoodCreate { creating.value = false }
}
