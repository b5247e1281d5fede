/*
 * Builds the support chat screen: a header with call actions, the message feed, an error strip, a
 * composer with voice and emoji input, and a floating jump-to-bottom button. SupportScreen obtains
 * the SupportViewModel, calls its load and loadRoom, then hands it to SupportContent, which reads
 * messages, draft, isSending, errorMessage and dispatchRoom from it. The draft lives only in the
 * view model, and typing, speech results and picked emoji all write to it. Sending runs vm.send in
 * a screen coroutine. Starting the microphone first checks the RECORD_AUDIO permission and asks
 * for it if needed, and the permission result then starts recognition. A call goes to a staff
 * member chosen from the dispatch room.
 */
package ru.renberio.masters.features.support

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.keepsKeyboardOnTap
import ru.renberio.masters.core.ui.rememberSyncedText
import ru.renberio.masters.ui.shell.LocalTabNav

// AI-support chat. Wires the composer draft + send through SupportViewModel.

@Composable
fun SupportScreen() {
    // viewModel() returns the instance scoped to the current owner, so it and its draft survive
    // recomposition.
    val vm: SupportViewModel = viewModel()
    // Each LaunchedEffect keyed on Unit runs once when the screen enters composition, in its own
    // coroutine, so loadRoom does not wait for load to finish.
    LaunchedEffect(Unit) { vm.load() }
    LaunchedEffect(Unit) { vm.loadRoom() }
    SupportContent(vm)
}

@Composable
fun SupportContent(vm: SupportViewModel) {
    val ctx = LocalContext.current
    val nav = LocalTabNav.current
    val scope = rememberCoroutineScope()
    // One recognizer for the screen's lifetime, released when the screen leaves composition.
    val speech = remember { SpeechRecognitionService(ctx.applicationContext) }
    DisposableEffect(Unit) { onDispose { speech.teardown() } }
    var showEmoji by remember { mutableStateOf(false) }
    // Emit-only scroll request for the jump button; atBottom only drives that button.
    val scrollRequest = remember { mutableIntStateOf(0) }
    var atBottom by remember { mutableStateOf(true) }
    // Uses isNotBlank, so a whitespace-only draft counts as no text for the mic/send switch.
    val hasText = vm.draft.isNotBlank()
    // Back selects MasterContext.backTab rather than popping a stack; the back handler, the edge
    // swipe and the header button all share this lambda.
    val goBack = { nav.select(MasterContext.backTab) }
    // Enabled only while Support is the selected tab, so system back on other tabs is not
    // intercepted.
    BackHandler(enabled = nav.current == Tab.Support) { goBack() }
    // A grant starts recognition straight away. A denial puts its message in the error strip under
    // the feed, not in a toast.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startMic(vm, speech) else vm.errorMessage = "Нет доступа к распознаванию речи"
    }
    // The outer Box lets the jump button and the patterned background layer over the header, feed
    // and composer column.
    EdgeSwipeBack(goBack) { Box(Modifier.fillMaxSize()) {
        ChatPatternBackground()
        Column(Modifier.fillMaxSize()) {
        Header(isTyping = vm.isSending, onBack = goBack, onCall = { callSpecialist(vm) })
        // weight(1f) gives the feed all the height left between the header, the optional error
        // strip and the composer.
        Box(Modifier.weight(1f)) {
            Feed(vm, scrollRequest = scrollRequest.intValue, onAtBottom = { atBottom = it })
        }
        // The strip shows whenever errorMessage is non-null and takes space from the feed above
        // it; startMic clears it.
        vm.errorMessage?.let {
            Text(
                it,
                style = mFont(13f, color = Color.White).copy(textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth().background(M.c.statusCancel).padding(8.dp)
            )
        }
        // canSend is false while a reply is in flight. Whether a tap is then ignored depends on
        // MicSendMorph.
        InputRow(
            draft = vm.draft, onDraftChange = { vm.draft = it }, hasText = hasText,
            recording = speech.isRecording,
            canSend = !vm.isSending,
            onEmojiClick = { showEmoji = true },
            onSend = { scope.launch { vm.send() } },
            onMicClick = {
                if (!speech.isSupported) {
                    // An unsupported recognizer gets a toast and never reaches the permission
                    // flow.
                    MasterToast.show("Голосовой ввод недоступен", false)
                } else {
                    toggleMic(speech, ctx, micPermission, vm)
                }
            }
        )
        }
        // Shown while the feed is not at the bottom. The bottom padding plus the navigation and
        // IME insets keep it above the composer when the keyboard opens.
        AnimatedVisibility(
            visible = !atBottom,
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().imePadding()
                .padding(end = 10.dp, bottom = 76.dp),
            enter = scaleIn(swiftSpring(0.25f, 0.9f), 0.4f) + fadeIn(),
            exit = scaleOut(swiftSpring(0.25f, 0.9f), 0.4f) + fadeOut()
        ) {
            val c = M.c
            Box(
                Modifier.size(40.dp).background(c.surface, CircleShape)
                    .clickable { scrollRequest.intValue++ },
                contentAlignment = Alignment.Center
            ) { MIconWord("chevron-down", "Вниз", 18.dp, c.textSecondary, 1.7f) }
        }
    } }
    // Picked emoji are appended to the end of the draft, not at the cursor.
    if (showEmoji) {
        EmojiPickerSheet(onEmoji = { vm.draft += it }, onDismiss = { showEmoji = false })
    }
}

// Call the live specialist: an online staff participant of the dispatch room,
// otherwise the first staff participant.
internal fun callSpecialist(vm: SupportViewModel) {
    // Example: users [client, staff A offline, staff B online] picks B. With A and B both offline
    // it picks A. A missing room or no staff gives null.
    val specialist = (vm.dispatchRoom?.users ?: emptyList())
        .filter { it.isStaff }
        .let { staff -> staff.firstOrNull { it.isOnline } ?: staff.firstOrNull() }
    // A null CallLauncher.start is treated like a missing specialist and ends in the same toast.
    val launcher = CallLauncher.start
    if (specialist != null && launcher != null) {
        // The role argument is "ROOT" or "MANAGER" from isRoot. The display name falls back to
        // "Оператор" when the room or operatorName yields null.
        launcher(
            if (specialist.isRoot) "ROOT" else "MANAGER",
            specialist.id,
            vm.dispatchRoom?.operatorName(specialist.id) ?: "Оператор"
        )
    } else {
        MasterToast.show("Специалист сейчас недоступен — напишите в Диспетчерскую", false)
    }
}

/**
 * Clears any earlier error so the strip disappears before a new recognition session.
 */
private fun startMic(vm: SupportViewModel, svc: SpeechRecognitionService) {
    vm.errorMessage = null
    // Results are appended with one space. Draft "Привет" plus result "мир" gives "Привет мир",
    // and an empty draft takes the result as is. A whitespace-only draft is not empty, so it still
    // gets the extra space.
    svc.start(
        onResult = { vm.draft = if (vm.draft.isEmpty()) it else "${vm.draft} $it" },
        onError = { vm.errorMessage = it }
    )
}

private fun toggleMic(
    svc: SpeechRecognitionService,
    ctx: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    vm: SupportViewModel
) {
    // Three branches: stop if already recording; start if RECORD_AUDIO is already granted;
    // otherwise ask for it, and the launcher callback in SupportContent starts recognition on a
    // grant.
    if (svc.isRecording) svc.stopListening()
    else if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED
    ) startMic(vm, svc) else launcher.launch(android.Manifest.permission.RECORD_AUDIO)
}

// =============================================================================
// Header: back · "Ассистент" + status · call specialist · ✨ pictogram
// =============================================================================
@Composable
private fun Header(isTyping: Boolean, onBack: () -> Unit, onCall: () -> Unit) {
    val c = M.c
    // statusBarsPadding pushes the header content below the status bar while the tab-bar
    // background still fills behind it.
    Column(Modifier.fillMaxWidth().background(c.tabbarBg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            ChatBackButton(onBack)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Ассистент", style = mFont(16f, FontWeight.SemiBold, c.textPrimary))
                // The status line switches to the typing label while isSending is true and is
                // clipped to one line with an ellipsis.
                Text(
                    if (isTyping) "печатает…" else "ИИ-ассистент · всегда на связи",
                    style = mFont(13f, color = c.accent1),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // The null indication means the call button shows no ripple; the own interaction
            // source keeps taps independent of other buttons.
            val src = remember { MutableInteractionSource() }
            Box(
                Modifier.size(38.dp).clickable(src, null, role = Role.Button, onClick = onCall)
                    .semantics { contentDescription = "Позвонить" },
                contentAlignment = Alignment.Center
            ) { MIconWord("phone", "Звонок", 18.dp, c.accent1, 1.7f) }
            // ✨ pictogram: 36dp gradient disc with white sparkles inside, not clickable.
            Box(
                Modifier
                    .padding(start = 2.dp)
                    .size(36.dp)
                    .background(
                        Brush.verticalGradient(listOf(hex(0xB694F8), hex(0x7E5BEF))),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) { MIcon("sparkles", 18.dp, Color.White, 2.2f) }
        }
        // The pinned bar's action uses the same onCall, so both the phone icon and this bar lead
        // to callSpecialist.
        PinnedBar(
            title = "Техподдержка 24/7",
            meta = "Живой специалист, если ассистент не помог",
            actionLabel = "Позвонить",
            onAction = onCall
        )
        // A half-dp hairline separates the header from the feed.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
    }
}

@Composable
private fun Feed(vm: SupportViewModel, scrollRequest: Int, onAtBottom: (Boolean) -> Unit) {
    val messages = vm.messages
    // Null messages means nothing has loaded yet. The early return means the list state and scroll
    // effects are first created when a non-null list arrives.
    if (messages == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), color = M.c.textSecondary, strokeWidth = 2.dp)
        }
        return
    }
    val listState = rememberLazyListState()
    // canScrollForward is false both at the end and when all content fits, so a short chat counts
    // as at the bottom. derivedStateOf recomposes only when that flag flips.
    val atBottom by remember { derivedStateOf { !listState.canScrollForward } }
    // Reports only changes of the flag to SupportContent, which drives the jump button.
    LaunchedEffect(atBottom) { onAtBottom(atBottom) }
    // Index of the bottom spacer (matches the item lambda below) — every auto-scroll targets it.
    val bottomIndex = messages.size + 2 + if (vm.isSending) 1 else 0
    // Open the chat at the bottom, no scroll animation.
    LaunchedEffect(Unit) { listState.scrollToItem(bottomIndex) }
    // New message / typing bubble / jump tap → smoothly to the bottom. scrollRequest ties the
    // effect to a jump tap even when the message count didn't change.
    LaunchedEffect(messages.size, vm.isSending, scrollRequest) {
        // On first composition a non-empty list animates after the instant jump. An empty list
        // with no jump tap (counter still 0) does not scroll at all.
        if (scrollRequest > 0 || messages.isNotEmpty()) {
            listState.animateScrollToItem(bottomIndex)
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Day chip above the conversation.
        item(key = "today") {
            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                Text("СЕГОДНЯ", style = mFont(12f, color = M.c.textSecondary))
            }
        }

        // Greeting — the always-present bot-chat opener.
        item(key = "greeting") {
            val c = M.c
            Box(Modifier.fillMaxWidth().padding(end = 50.dp)) {
                Column(
                    Modifier.bubbleBackground(c.bubbleIn, false, true)
                        .padding(start = 11.dp, top = 6.dp, end = 9.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text("Ассистент", style = mFont(14f, FontWeight.SemiBold, hex(0xA262C7)))
                    MessageTextWithMeta(GREETING, "", null, c.bubbleInMeta)
                }
            }
        }

        // Keys are message ids, and LazyColumn rejects duplicate keys, so ids must be unique
        // within the list.
        itemsIndexed(messages, key = { _, m -> m.id }) { idx, m ->
            val prev = messages.getOrNull(idx - 1)
            // Marks the last bubble of a run from one side. Example: user, user, assistant puts
            // tails on items 1 and 2 only.
            val showTail = idx == messages.lastIndex || messages[idx + 1].isUser != m.isUser
            // The sender label shows for an assistant message that comes first or follows a user
            // message. A null prev makes prev?.isUser null, which is not false. Only the last user
            // message is marked pending while sending.
            SupportBubble(m, showSender = !m.isUser && prev?.isUser != false,
                showTail = showTail, pending = m.isUser && vm.isSending && idx == messages.lastIndex)
        }

        // Typing bubble while the assistant answers.
        if (vm.isSending) item(key = "typing") {
            val c = M.c
            Box(Modifier.fillMaxWidth().padding(end = 50.dp)) {
                Box(
                    Modifier.bubbleBackground(c.bubbleIn, false, true)
                        .padding(horizontal = 11.dp, vertical = 8.dp)
                ) {
                    Text("печатает…", style = mFont(14f, color = c.textSecondary))
                }
            }
        }

        item(key = "support-bottom") { Spacer(Modifier.height(8.dp)) }
    }
}

// =============================================================================
// Bubble — outgoing color for the user, incoming color for the assistant;
// a long press opens the copy menu.
// =============================================================================
@Composable
internal fun SupportBubble(
    message: SupportMessage,
    showSender: Boolean = false,
    showTail: Boolean = true,
    pending: Boolean = false
) {
    val c = M.c
    val context = LocalContext.current
    val mine = message.isUser
    // An empty createdAt shows no time and skips ChatTimeFormat.
    val timeLabel = if (message.createdAt.isEmpty()) "" else ChatTimeFormat.short(message.createdAt)
    var menu by remember { mutableStateOf(false) }
    // The 50dp inset on the side opposite the sender keeps bubbles from spanning the full width
    // and aligns them to their side.
    Box(
        Modifier.fillMaxWidth().padding(start = if (mine) 50.dp else 0.dp, end = if (mine) 0.dp else 50.dp),
        contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart
    ) {
        // The inner Box wraps only the bubble, so the dropdown menu anchors to the bubble rather
        // than the full-width row.
        Box {
            val src = remember { MutableInteractionSource() }
            // The empty onClick and null indication make a short tap do nothing visible; only a
            // long press opens the menu.
            Column(
                Modifier
                    .bubbleBackground(if (mine) c.bubbleOut else c.bubbleIn, mine, showTail)
                    .combinedClickable(
                        interactionSource = src,
                        indication = null,
                        onLongClick = { menu = true },
                        onClick = {}
                    )
                    .padding(start = 11.dp, top = 6.dp, end = 9.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                if (!mine && showSender) {
                    Text("Ассистент", style = mFont(14f, FontWeight.SemiBold, hex(0xA262C7)))
                }
                // Own messages get Pending or Read. Assistant messages pass null, which the callee
                // receives as no state.
                MessageTextWithMeta(
                    message.content,
                    timeLabel,
                    if (mine) if (pending) MessageState.Pending else MessageState.Read else null,
                    if (mine) c.bubbleOutMeta else c.bubbleInMeta
                )
            }
            DropdownMenu(
                expanded = menu,
                onDismissRequest = { menu = false },
                containerColor = c.surface
            ) {
                // If the clipboard service is not a ClipboardManager, the safe cast yields null
                // and the copy is silently skipped; the menu closes either way.
                DropdownMenuItem(
                    text = { Text("Копировать", style = mFont(15f, color = c.textPrimary)) },
                    onClick = {
                        menu = false
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard?.setPrimaryClip(ClipData.newPlainText("message", message.content))
                    },
                    trailingIcon = { MIcon("copy", 18.dp, c.textSecondary, 1.7f) }
                )
            }
        }
    }
}

// =============================================================================
// Composer — morphing mic↔send.
// =============================================================================
@Composable
private fun InputRow(
    draft: String, onDraftChange: (String) -> Unit, hasText: Boolean, recording: Boolean,
    canSend: Boolean, onEmojiClick: () -> Unit, onSend: () -> Unit, onMicClick: () -> Unit
) {
    val c = M.c
    // The navigation-bar and IME paddings lift the composer above the keyboard. keepsKeyboardOnTap
    // applies to taps on the whole composer area.
    Column(
        Modifier.fillMaxWidth().keepsKeyboardOnTap().background(c.tabbarBg)
            .navigationBarsPadding().imePadding()
    ) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Capsule — surface fill + separator stroke; the field grows up to five lines.
            val capsuleMin = 36.dp
            Row(
                Modifier
                    .padding(start = 6.dp)
                    .weight(1f)
                    .heightIn(min = capsuleMin)
                    .background(c.surface, RoundedCornerShape(18.dp))
                    .border(0.5.dp, c.separator, RoundedCornerShape(18.dp))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Box(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    // The placeholder is drawn beneath the field only while the draft is empty and
                    // reads "Говорите…" during recording.
                    if (draft.isEmpty()) {
                        Text(
                            if (recording) "Говорите…" else "Сообщение",
                            style = mFont(16f, color = c.textSecondary),
                            maxLines = 1
                        )
                    }
                    // The field edits through rememberSyncedText, built from draft and
                    // onDraftChange, instead of binding the draft string directly.
                    val synced = rememberSyncedText(draft, onDraftChange)
                    BasicTextField(
                        value = synced.value,
                        onValueChange = synced.onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = mFont(16f, color = c.textPrimary),
                        maxLines = 5,
                        cursorBrush = SolidColor(c.accent1)
                    )
                }
                val emojiSrc = remember { MutableInteractionSource() }
                // The button is as tall as the capsule minimum, so with bottom alignment it stays
                // level with the last line as the field grows.
                Box(
                    Modifier.size(32.dp, capsuleMin).clickable(emojiSrc, null, role = Role.Button, onClick = onEmojiClick)
                        .semantics { contentDescription = "Эмодзи" },
                    contentAlignment = Alignment.Center
                ) { MIconWord("smile", "Эмодзи", 18.dp, c.textSecondary, 1.7f, wordSize = 8f) }
            }
            // Takes hasText, recording and canSend to choose between the mic and send actions.
            MicSendMorph(hasText, recording, canSend, onSend, onMicClick)
        }
    }
}

// Assistant's opening message, shown above the conversation.
private const val GREETING =
    "Здравствуйте! Я ИИ-ассистент «ТехноДруг». Опишите проблему с техникой — " +
    "компьютеры, стиральные и посудомоечные машины, холодильники, кофемашины, телевизоры. " +
    "По другим темам не консультирую."
