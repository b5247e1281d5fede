/*
 * Shows a full-screen, tap-through viewer for the stories of several authors, starting at a chosen
 * author. Its position is held in remembered holders: author index, story index, a 0..1 progress
 * fraction, and the ids of stories removed during this viewing. The top-level helpers change the
 * position by writing to these holders. Photo and text stories advance on a timer of
 * MOOD_STORY_MS. Video stories play in an ExoPlayer whose listener gets those same holders.
 * Reactions, seen marks and deletions update local stores and call the API from effects or the
 * composable's coroutine scope.
 */
package ru.renberio.masters.features.mood

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.features.profile.AuthImage

/** Длительность фото- и текстовой истории. */
private const val MOOD_STORY_MS = 5000f

/** Фоны текстовых историй по ключу `background`. */
internal val MoodBackgrounds = linkedMapOf(
    "blue" to listOf(hex(0x3390EC), hex(0x1D4ED8)),
    "green" to listOf(hex(0x34C759), hex(0x0F766E)),
    "orange" to listOf(hex(0xF59E0B), hex(0xEA580C)),
    "purple" to listOf(hex(0x9333EA), hex(0x4C1D95)),
    "dark" to listOf(hex(0x334155), hex(0x0F172A)),
)

/**
 * An unknown key falls back to the blue pair, so a story with background "red" gets the blue
 * gradient.
 */
internal fun moodBackground(key: String): Brush =
    Brush.verticalGradient(MoodBackgrounds[key] ?: MoodBackgrounds.getValue("blue"))

/** Истории автора, что ещё не удалены в этом просмотре. */
private fun visibleStories(author: MoodAuthor?, removed: List<Int>): List<MoodStory> =
    author?.stories?.filter { it.id !in removed }.orEmpty()

/**
 * Writes through the shared holder, so MoodViewer's paused check reads the new value on its next
 * recomposition.
 */
internal fun setHolding(holding: MutableState<Boolean>, value: Boolean) { holding.value = value }

/**
 * The timed loop in MoodViewer only adds progress while this holder is true.
 */
internal fun setReady(ready: MutableState<Boolean>, value: Boolean) { ready.value = value }

/** Следующая история автора, затем следующий автор; после последнего вьюер закрывается. */
internal fun nextStory(
    authors: List<MoodAuthor>, onDismiss: () -> Unit, authorIdx: MutableIntState,
    removed: SnapshotStateList<Int>, storyIdx: MutableIntState, progress: MutableFloatState,
) {
    // Progress is reset before any branch, so the next bar starts empty, and it is reset even when
    // the viewer is dismissed.
    progress.floatValue = 0f
    // The count covers only stories not yet removed, and a missing author counts as zero. So with
    // 3 visible stories at storyIdx 2, the first branch fails and control moves to the next
    // author.
    val count = visibleStories(authors.getOrNull(authorIdx.intValue), removed).size
    when {
        storyIdx.intValue < count - 1 -> storyIdx.intValue += 1
        // The next author opens at index 0, not at its first unseen story as the initial author
        // does.
        authorIdx.intValue < authors.lastIndex -> { authorIdx.intValue += 1; storyIdx.intValue = 0 }
        else -> onDismiss()
    }
}

/** Предыдущая история; с первой — последняя история предыдущего автора. */
internal fun previousStory(
    authors: List<MoodAuthor>, storyIdx: MutableIntState, authorIdx: MutableIntState,
    removed: SnapshotStateList<Int>, progress: MutableFloatState,
) {
    // On the first story of the first author neither branch below matches, so this reset is the
    // only change.
    progress.floatValue = 0f
    when {
        storyIdx.intValue > 0 -> storyIdx.intValue -= 1
        authorIdx.intValue > 0 -> {
            authorIdx.intValue -= 1
            // The index goes to the last visible story of the previous author. If all of that
            // author's stories were removed, it stays at 0 and MoodViewer finds no story and
            // dismisses.
            storyIdx.intValue = (visibleStories(authors[authorIdx.intValue], removed).size - 1).coerceAtLeast(0)
        }
    }
}

/** Подписывает вьюер на события плеера; отписка и освобождение — в [MoodViewerDisposable]. */
internal fun moodViewerEffect(
    player: ExoPlayer, ready: MutableState<Boolean>, authors: List<MoodAuthor>, onDismiss: () -> Unit,
    authorIdx: MutableIntState, removed: SnapshotStateList<Int>, storyIdx: MutableIntState,
    progress: MutableFloatState, scope: DisposableEffectScope,
): DisposableEffectResult {
    // The listener is handed the very holders the screen renders, so player events work on the
    // same position and ready state.
    val listener = MoodViewerListener(ready, authors, onDismiss, authorIdx, removed, storyIdx, progress)
    player.addListener(listener)
    // DisposableEffect runs this result when the player key changes or the viewer leaves
    // composition.
    return MoodViewerDisposable(player, listener)
}

/**
 * Полноэкранный просмотр историй: авторы по порядку начиная с [index]. Своя история — со
 * списком зрителей и удалением, чужая — с реакциями.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoodViewer(authors: List<MoodAuthor>, index: Int, me: MoodMe, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so a later change to index does not move the viewer.
    val authorIdx = remember { mutableIntStateOf(index) }
    val storyIdx = remember {
        // Opens the chosen author at its first unseen story: seen flags [true, true, false] give
        // 2. When all are seen, indexOfFirst returns -1, which is coerced to 0.
        mutableIntStateOf(authors.getOrNull(index)?.stories?.indexOfFirst { !it.seen }?.coerceAtLeast(0) ?: 0)
    }
    val progress = remember { mutableFloatStateOf(0f) }
    val holding = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    // Ids deleted during this viewing; indexes are taken over authors' stories minus these ids, so
    // the authors list itself is never edited.
    val removed = remember { mutableStateListOf<Int>() }
    // Local reaction per story id that overrides the story's own value; an empty string means the
    // reaction was cleared.
    val reactions = remember { mutableStateMapOf<Int, String>() }
    // Id of the story whose viewers sheet is open; while it is non-null the story is paused.
    var viewersOf by remember { mutableStateOf<Int?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val player = remember {
        // The token is read once, when the player is built, and sent as a bearer header on every
        // media request.
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            .apply { TokenStore.access?.let { setDefaultRequestProperties(mapOf("Authorization" to "Bearer $it")) } }
        // DefaultDataSource sends network URIs through the HTTP factory above and still handles
        // local URIs.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
            .build()
    }
    // Keyed only on player, so the listener is attached once per player, not on every
    // recomposition.
    DisposableEffect(player, MoodViewerEffectLambda(player, ready, authors, onDismiss, authorIdx, removed, storyIdx, progress))

    val author = authors.getOrNull(authorIdx.intValue)
    val stories = visibleStories(author, removed)
    val story = stories.getOrNull(storyIdx.intValue)
    // When the indexes point past the visible stories, for example after the last story is
    // deleted, dismissal runs from an effect and nothing is drawn.
    if (author == null || story == null) { LaunchedEffect(Unit) { onDismiss() }; return }
    val url = story.url
    // A "video" story without a URL is drawn as a text story on its background.
    val isVideo = story.kind == "video" && url != null

    // Keyed on story.id, so this setup runs once for each story shown.
    LaunchedEffect(story.id) {
        // Photo and text stories may count down at once; a video starts not ready.
        setReady(ready, !isVideo)
        if (isVideo) {
            // url is non-null here because isVideo requires it.
            player.setMediaItem(MediaItem.fromUri(ApiConfig.mediaUrl(url!!)))
            player.prepare()
        } else {
            // Stopping and clearing keeps the previous video from going on playing behind a photo
            // or text story.
            player.stop(); player.clearMediaItems()
        }
        // Own stories are never marked. The local mark is made first and stays even if the network
        // call fails, which runCatching keeps from ending the effect.
        if (!story.seen && !story.mine) {
            MoodStore.markSeenLocal(story.id)
            runCatching { MoodApi.markSeen(story.id) }
        }
    }
    // Pressing on the screen, an open viewers sheet or an open delete dialog each pause the story.
    val paused = holding.value || viewersOf != null || confirmDelete
    // Keyed on paused as well, so pausing cancels the loop and resuming restarts it. Timed
    // progress lives in the holder, so a story paused at 0.4 resumes from 0.4.
    LaunchedEffect(story.id, paused) {
        if (isVideo) {
            // The player drives the bar; its end advances through MoodViewerListener.
            player.playWhenReady = !paused
            while (true) {
                // ExoPlayer reports a negative duration while it is unknown, so the bar is only
                // updated once the duration is positive.
                val d = player.duration
                if (d > 0) progress.floatValue = (player.currentPosition / d.toFloat()).coerceIn(0f, 1f)
                // This loop never ends on its own; it stops when the effect is cancelled by a new
                // story or a pause change.
                delay(50)
            }
        } else if (!paused) {
            while (progress.floatValue < 1f) {
                delay(16)
                // Each 16 ms tick adds 16/5000 = 0.0032, so about 313 ticks, or about 5 s, fill
                // the bar, counting only while ready.
                if (ready.value) progress.floatValue = (progress.floatValue + 16f / MOOD_STORY_MS).coerceAtMost(1f)
            }
            // Reached only when the bar is full; a paused timed story runs no loop, so its bar
            // stays where it is.
            nextStory(authors, onDismiss, authorIdx, removed, storyIdx, progress)
        }
    }

    // Turning off the platform width lets the dialog cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            // Passed to the gesture handler as the screen width in pixels.
            val widthPx = constraints.maxWidth.toFloat()
            when {
                isVideo -> AndroidView(
                    { PlayerView(it).apply { useController = false; this.player = player } },
                    Modifier.fillMaxSize(),
                )
                url != null -> AuthImage(url, Modifier.fillMaxSize())
                else -> Box(Modifier.fillMaxSize().background(moodBackground(story.background)))
            }
            // Text stories show the caption large and centered; over a photo or video it is
            // smaller and near the bottom.
            if (story.caption.isNotEmpty()) {
                Text(
                    story.caption,
                    Modifier.align(if (url == null) Alignment.Center else Alignment.BottomCenter)
                        .padding(start = 24.dp, end = 24.dp, bottom = 120.dp),
                    style = mFont(if (url == null) 26f else 17f, FontWeight.SemiBold, Color.White)
                        .copy(textAlign = TextAlign.Center),
                )
            }
            // This layer lies over the media and caption but under the header and bottom row drawn
            // after it, so their buttons still get taps. Keyed on Unit, so the handler is not
            // restarted between stories.
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                awaitMoodGestures(onDismiss, widthPx, holding, authors, storyIdx, authorIdx, removed, progress)
            })
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(10.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    stories.indices.forEach { i ->
                        val f = when {
                            // With storyIdx 1 of 3 and progress 0.5, the bars fill as [1, 0.5, 0].
                            i < storyIdx.intValue -> 1f
                            i == storyIdx.intValue -> progress.floatValue
                            else -> 0f
                        }
                        Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.35f))) {
                            Box(Modifier.fillMaxHeight().fillMaxWidth(f).background(Color.White))
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MoodAvatar(author, 36.dp)
                    Column(Modifier.weight(1f)) {
                        Text(author.shortName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = mFont(15f, FontWeight.SemiBold, Color.White))
                        Text(MoodTime.ago(story.createdAt), style = mFont(12f, color = Color.White.copy(alpha = 0.75f)))
                    }
                    // Each button's short word goes under its sign.
                    if (story.mine || me.isRoot) {
                        SignButton("🗑", "Удалить", mFont(20f),
                            Modifier.clickable { confirmDelete = true }.semantics { contentDescription = "Удалить историю" })
                    }
                    SignButton("✕", "Закрыть", mFont(22f, FontWeight.Bold, Color.White), Modifier.clickable(onClick = onDismiss))
                }
            }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Own stories show the view count, where null counts as 0, and the reaction totals
                // instead of reaction buttons; tapping the count opens the viewers sheet.
                if (story.mine) {
                    Text(
                        "👁 ${story.views ?: 0}",
                        Modifier.clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.45f))
                            .clickable { viewersOf = story.id }.padding(horizontal = 14.dp, vertical = 8.dp)
                            .semantics { contentDescription = "Зрители" },
                        style = mFont(15f, FontWeight.SemiBold, Color.White),
                    )
                    story.reactions.orEmpty().forEach { (emoji, n) ->
                        Text("$emoji $n", style = mFont(15f, FontWeight.SemiBold, Color.White))
                    }
                } else {
                    // A reaction picked in this viewing wins over the story's stored one.
                    val current = reactions[story.id] ?: story.reaction
                    MoodApi.REACTIONS.forEach { emoji ->
                        Text(
                            emoji,
                            Modifier.clip(CircleShape)
                                .background(if (current == emoji) Color.White.copy(alpha = 0.3f) else Color.Black.copy(alpha = 0.35f))
                                .clickable {
                                    // Tapping the emoji already chosen clears it; tapping another
                                    // one replaces it.
                                    val newValue = if (current == emoji) "" else emoji
                                    // The map and the local store change before the network call,
                                    // and reactToStory gets both the new and the previous value.
                                    reactions[story.id] = newValue
                                    MoodStore.setReactionLocal(story.id, newValue)
                                    scope.launch { reactToStory(story, newValue, reactions, current) }
                                }.padding(8.dp),
                            style = mFont(24f),
                        )
                    }
                }
            }
        }
        // Dismissing the sheet clears the id, which also resumes the story.
        viewersOf?.let { id ->
            ModalBottomSheet(onDismissRequest = { viewersOf = null }) { ViewersList(id) }
        }
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text("Удалить историю?") },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete = false
                        scope.launch { deleteMoodStory(story.id, author, onDismiss, removed, storyIdx, progress) }
                    }) { Text("Удалить", color = hex(0xFF3B30)) }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
            )
        }
    }
}

/** Кто посмотрел свою историю и какую реакцию оставил. */
@Composable
private fun ViewersList(storyId: Int) {
    // Both holders are keyed on storyId, so another story starts with no data and no error.
    var data by remember(storyId) { mutableStateOf<MoodViewers?>(null) }
    var failed by remember(storyId) { mutableStateOf(false) }
    LaunchedEffect(storyId) {
        runCatching { MoodApi.viewers(storyId) }.onSuccess { data = it }.onFailure { failed = true }
    }
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
        val d = data
        Text(
            if (d != null) "Просмотры: ${d.count}" else "Просмотры",
            style = mFont(17f, FontWeight.SemiBold), modifier = Modifier.padding(bottom = 8.dp),
        )
        // failed is checked first because a failed load also leaves data null.
        when {
            failed -> Text("Не удалось загрузить зрителей", style = mFont(15f, color = Color.Gray))
            d == null -> Text("Загрузка…", style = mFont(15f, color = Color.Gray))
            d.viewers.isEmpty() -> Text("Пока никто не посмотрел", style = mFont(15f, color = Color.Gray))
            else -> d.viewers.forEach { v ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(v.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = mFont(15f))
                    if (v.reaction.isNotEmpty()) Text(v.reaction, style = mFont(18f))
                    // A padded Spacer gives an 8 dp gap between the reaction and the time.
                    Spacer(Modifier.padding(start = 8.dp))
                    // A null time from hhmm is shown as empty text.
                    Text(MoodTime.hhmm(v.seenAt).orEmpty(), style = mFont(13f, color = Color.Gray))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** A sign button of the story screens ([action] is its click), with its short word under the sign. */
@Composable
internal fun SignButton(sign: String, word: String, signStyle: TextStyle, action: Modifier) =
    Column(Modifier.clip(CircleShape).then(action).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The clip comes before the action modifier, so the click ripple stays in the circle, and
        // the padding after it still counts as tap area.
        Text(sign, style = signStyle)
        Text(word, style = mFont(9f, FontWeight.Medium, Color.White), maxLines = 1)
    }
