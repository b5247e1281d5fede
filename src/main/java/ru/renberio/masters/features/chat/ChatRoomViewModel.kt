/*
 * Holds the Compose-observable state of one chat room screen: history, live socket events, the
 * composer draft, optimistic pending texts and the media upload queue. onAppear opens a
 * ChatSocketClient whose events flow into handle and loads history through ChatApi. onDisappear
 * disconnects and cancels scope. Text goes out over the socket and shows as a PendingText row
 * until an own echo with the same trimmed text arrives, a refresh finds it, or a 20-second timer
 * drops it. Photos and voice go through attemptUpload, circles through CircleApi, and picker media
 * through a mutex-serialised queue on uploadScope.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.userFacingMessage

/**
 * Состояние экрана диалога: история, композер, отправка текста и вложений.
 * Своё реально отправленное — дедуп pending→сервер.
 */
class ChatRoomViewModel(room: ChatRoom) {
    /**
     * Replaced whole by updateRoom; unreadCount and operatorName are read from whatever room is
     * current at the moment of use.
     */
    var room: ChatRoom by mutableStateOf(room)
        private set
    /**
     * Sorted by sortKey on load and refresh, but socket messages are appended at the end without
     * re-sorting.
     */
    var messages: List<ChatMessage> by mutableStateOf(emptyList()); internal set
    var isLoading: Boolean by mutableStateOf(true); private set
    var errorMessage: String? by mutableStateOf(null); private set
    var isConnected: Boolean by mutableStateOf(false); private set

    // ---- Composer ----
    var draft: String by mutableStateOf("")
    /**
     * Offsets index into draft; trimmedDraft shifts them when surrounding whitespace is stripped.
     */
    var draftEntities: List<MessageEntity> by mutableStateOf(emptyList())
    /** Токен «сбросить поле ввода». */
    var composerResetToken: Int by mutableIntStateOf(0); private set
    /** Что кладём в поле при сбросе (пусто для send, текст сообщения для edit). */
    var composerResetValue: Pair<String, List<MessageEntity>> = "" to emptyList()
        private set
    /**
     * Cleared after a successful send or upload, when editing starts, and when sendMedia queues
     * items.
     */
    var replyTarget: ChatMessage? by mutableStateOf(null)
    /** Ответ по умолчанию, если replyTarget не выбран. */
    var defaultReplyTo: Int? by mutableStateOf(null)
    var editingMessage: ChatMessage? by mutableStateOf(null)
    /**
     * Set by attemptUpload and sendCircle at start and cleared when their coroutine finishes,
     * whether it succeeded or failed.
     */
    var isUploading: Boolean by mutableStateOf(false); private set
    var isRecording: Boolean by mutableStateOf(false); private set
    var actionError: String? by mutableStateOf(null); private set
    /**
     * Holds the last failed attemptUpload; cleared when the next attempt starts. While it is
     * non-null, the timer in showActionError leaves the error visible.
     */
    var pendingRetry: PendingUpload? by mutableStateOf(null); private set

    /** In-flight текстовые отправки (optimistic row до эха). */
    var pending: List<PendingText> by mutableStateOf(emptyList()); private set
    /** Очередь медиа-аплоада (последовательно). */
    var outgoing: List<OutgoingMedia> by mutableStateOf(emptyList()); private set
    /** Сериализует раунды отправки медиа. */
    private val outgoingMutex = Mutex()
    /**
     * Separate from scope: onDisappear cancels only scope, so the media queue launched here is not
     * stopped by it.
     */
    internal val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One entry per queued item, identified by a random id; stage, progress and byte counts are
     * observable Compose state for the UI.
     */
    class OutgoingMedia(val picked: PickedChatMedia, val durationSec: Double?) {
        enum class Stage { Waiting, Preparing, Uploading }
        val id: String = UUID.randomUUID().toString()
        var stage: Stage by mutableStateOf(Stage.Waiting)
        var progress: Float by mutableFloatStateOf(0f)
        var sentBytes: Long by mutableLongStateOf(0)
        var totalBytes: Long by mutableLongStateOf(0)
        /** Гонки отмены/закрытия: помеченный не отправляется. */
        @Volatile var cancelled = false
        // Set only when the item's turn comes in sendMedia. Before that it is null, so
        // cancelOutgoing relies on the cancelled flag to skip the item.
        var job: Job? = null
    }

    /** Кто печатает (имя). */
    var typingName: String? by mutableStateOf(null); private set
    /** id первого непрочитанного (якорь «— непрочитанные —»). */
    var unreadAnchorId: Int? by mutableStateOf(null); private set

    private var socket: ChatSocketClient? = null
    private var markReadJob: Job? = null
    private var typingClearJob: Job? = null
    /**
     * Epoch millis of the last typing ping; starting at 0 makes the first noteTyping always send.
     */
    private var lastTypingSent = 0L
    private var errorDismissJob: Job? = null
    /**
     * Set after the first history load even if it failed; gates refreshOnForeground and mark-read
     * on incoming messages.
     */
    internal var initialLoadDone = false
    /**
     * Makes computeUnreadAnchor do its work only once, on the first non-empty message list.
     */
    private var unreadAnchorDone = false

    /**
     * Main.immediate keeps all state writes on the main thread; cancelled in onDisappear, after
     * which launches on it no longer run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- Sender / coord hooks ----
    /** Подмена себя (id, роль); иначе берётся из Session. */
    var meOverride: Pair<Int, ChatSenderType?>? = null
    private val myUserId: Int? get() = meOverride?.first ?: Session.currentUserId
    /**
     * A non-null override role wins. Otherwise the role comes from logged-in session claims
     * through ChatSenderType.strict, and it is null when logged out or when the claim is missing.
     */
    private val myRole: ChatSenderType? get() {
        meOverride?.second?.let { return it }
        val claims = (Session.state.value as? Session.State.LoggedIn)?.claims ?: return null
        val role = claims.role ?: return null
        return ChatSenderType.strict(role)
    }
    /** Сообщение отправлено текущим пользователем. */
    fun isMine(m: ChatMessage): Boolean {
        // Both sender id and sender type must match; false whenever either side of the identity is
        // unknown.
        val uid = myUserId ?: return false
        val role = myRole ?: return false
        return m.senderId == uid && m.senderType == role
    }
    /** Имя автора для превью ответа. */
    var authorNameFor: ((ChatMessage) -> String?)? = null

    private val replyId: Int? get() = replyTarget?.id ?: defaultReplyTo

    fun updateRoom(r: ChatRoom) { room = r }
    /**
     * Installs a list without any network call, ends loading and runs the once-only unread anchor
     * computation.
     */
    fun seed(list: List<ChatMessage>, connected: Boolean = true) {
        messages = list; isLoading = false; isConnected = connected
        computeUnreadAnchor()
    }
    fun seedPending(list: List<PendingText>) { pending = list }
    fun seedTyping(name: String?) { typingName = name }

    /**
     * A sendedAt that fails to parse maps to 0, so such messages sort first.
     */
    internal fun sortKey(m: ChatMessage): Long =
        ChatTimeFormat.date(m.sendedAt)?.toEpochMilli() ?: 0L

    fun onAppear() {
        // The socket connects before the history request returns; messages appended from events
        // are then overwritten by the loaded list.
        val s = ChatSocketClient(room.id, scope).also { socket = it }
        s.onConnectionChange = { isConnected = it }
        s.onEvent = { handle(it) }
        s.connect()
        scope.launch {   // первая загрузка истории
            isLoading = true; errorMessage = null
            try {
                messages = ChatApi.listMessages(room.id).sortedBy { sortKey(it) }
                computeUnreadAnchor()
            } catch (e: Exception) { errorMessage = "Не удалось загрузить сообщения" }
            isLoading = false
            initialLoadDone = true
            scheduleMarkRead()
        }
    }

    fun onDisappear() {
        markReadJob?.cancel()
        socket?.disconnect()
        if (voiceRecorder.isRecording) voiceRecorder.stop()
        scope.cancel()
    }

    /** Переподключиться + перечитать историю, ТОЛЬКО после первой загрузки
     * (гейт initialLoadDone). */
    fun refreshOnForeground() {
        if (!initialLoadDone) return
        socket?.disconnect()
        socket?.connect()
        scope.launch {
            // On failure nothing changes: the current list and pending rows are kept.
            val all = runCatching { ChatApi.listMessages(room.id).sortedBy { sortKey(it) } }.getOrNull()
                ?: return@launch
            messages = all
            // Pending texts are already trimmed by trimmedDraft. Every pending row whose text
            // matches any of the user's messages is removed, including duplicates.
            val mineText = all.filter { isMine(it) }.map { it.message.trim() }.toSet()
            pending = pending.filterNot { it.text in mineText }   // retire landed pending
        }
    }

    private fun handle(event: ChatIncomingEvent) {
        when (event) {
            is ChatIncomingEvent.NewMessage -> {
                val m = event.message
                if (isMine(m)) {
                    // Only the first matching pending row is retired per echo. For example,
                    // sending "ok" twice gives two rows, and each echo removes one.
                    val i = pending.indexOfFirst { it.text == m.message.trim() }
                    if (i >= 0) pending = pending.toMutableList().also { it.removeAt(i) }   // retire pending
                }
                // A known id is dropped only after pending retirement, so an echo still clears its
                // optimistic row.
                if (messages.any { it.id == m.id }) return
                // A message from the other side ends their typing indicator at once.
                if (!isMine(m)) typingName = null
                messages = messages + m
                if (initialLoadDone) scheduleMarkRead()   // не помечать прочитанным до первой загрузки
            }
            is ChatIncomingEvent.Updated -> {
                val m = event.message
                // Updates for ids not in the list are ignored.
                if (messages.any { it.id == m.id }) messages = messages.map { if (it.id == m.id) m else it }
            }
            is ChatIncomingEvent.RoomRead -> applyRoomRead(event.payload)
            is ChatIncomingEvent.Reactions ->
                messages = messages.map {
                    if (it.id == event.messageId) it.copy(reactions = event.reactions) else it
                }
            is ChatIncomingEvent.Deleted ->
                messages = messages.filterNot { it.id == event.messageId }
            is ChatIncomingEvent.Typing -> {
                val t = event.payload
                // The user's own typing echo never shows an indicator.
                if (myUserId != null && t.userId == myUserId && t.userType == myRole) return
                typingName = t.name ?: room.operatorName(t.userId)
                typingClearJob?.cancel()
                // Each typing event restarts a 4-second timer that clears the name.
                typingClearJob = scope.launch { delay(4000); typingName = null }
            }
        }
    }

    private fun applyRoomRead(p: RoomReadPayload) {
        // The user's own read receipt is ignored. For example, with readAt 12:00:05, an own unread
        // message sent at 12:00:05 becomes read, one sent at 12:00:06 stays unread, and one whose
        // date fails to parse stays unread.
        if (myUserId != null && p.userId == myUserId && p.userType == myRole) return
        val readAt = ChatTimeFormat.date(p.readAt) ?: return
        messages = messages.map { m ->
            if (m.senderId == myUserId && m.senderType == myRole && !m.isRead) {
                val sent = ChatTimeFormat.date(m.sendedAt)
                if (sent != null && !sent.isAfter(readAt)) m.copy(isRead = true) else m
            } else m
        }
    }

    /**
     * Debounced: each call restarts a 600 ms wait before one markRoomRead, and its failure is
     * swallowed.
     */
    internal fun scheduleMarkRead() {
        markReadJob?.cancel()
        markReadJob = scope.launch {
            delay(600)
            runCatching { ChatApi.markRoomRead(room.id) }
        }
    }

    // ---- Composer ----
    private fun replySnippet(m: ChatMessage): String =
        m.attachmentType.shortLabel(m.message)

    /** Сброс поля ввода: текст + токен сброса. */
    private fun resetComposer(text: String = "", entities: List<MessageEntity> = emptyList()) {
        draft = text; draftEntities = entities
        composerResetValue = text to entities
        composerResetToken++
    }

    /**
     * Goes through resetComposer so the field shows the new text; entities stay valid because text
     * is added only at the end.
     */
    fun appendToDraft(s: String) { resetComposer(draft + s, draftEntities) }

    /** Стрип края сообщения + сдвиг entity-оффсетов. */
    private fun trimmedDraft(): Pair<String, List<MessageEntity>> {
        // Example: draft "  hi there " gives text "hi there", start 2 and end 10. An entity at
        // offset 0 with length 4 becomes offset 0 with length 2, and one lying wholly in stripped
        // whitespace is dropped.
        val text = draft.trim()
        if (text.isEmpty()) return text to emptyList()
        val start = draft.indexOf(text)
        val end = start + text.length
        val ents = draftEntities.mapNotNull { e ->
            val s = maxOf(e.offset, start) - start
            val eEnd = minOf(e.offset + e.length, end) - start
            if (eEnd > s) MessageEntity(e.type, s, eEnd - s, e.url) else null
        }
        return text to ents
    }

    /** «— НОВОЕ —»: ставится один раз (первое из последних N чужих, N=unreadCount). */
    private fun computeUnreadAnchor() {
        // The done flag is set before the early returns, so a room first seen with zero unread
        // never gets an anchor. Example: unreadCount 3 with 10 foreign messages puts the anchor on
        // index 7. If the count exceeds the number of foreign messages, the anchor falls on index
        // 0.
        if (unreadAnchorDone || messages.isEmpty()) return
        unreadAnchorDone = true
        val n = room.unreadCount
        if (n <= 0) return
        val foreign = messages.filter { !isMine(it) }
        if (foreign.isEmpty()) return
        val idx = maxOf(0, foreign.size - n)
        unreadAnchorId = foreign[idx].id
    }

    fun send() {
        val (text, ents) = trimmedDraft()
        if (text.isEmpty()) return
        // If there is no socket or it rejects the send, nothing changes and the draft stays for
        // another try.
        if (socket?.send(text, replyId, ents) != true) return
        val target = replyTarget
        val pendingItem = PendingText(
            text = text, entities = ents,
            replyPreview = target?.let { replySnippet(it) },
            replyAuthor = target?.let { if (isMine(it)) "Вы" else (authorNameFor?.invoke(it) ?: room.operatorName(it.senderId)) }
        )
        pending = pending + pendingItem
        resetComposer(); replyTarget = null
        scope.launch {   // TTL pending: 20 с
            delay(20_000)
            pending = pending.filter { it.id != pendingItem.id }
        }
    }

    fun react(message: ChatMessage, emoji: String) { socket?.react(message.id, emoji) }

    /** «Моя реакция» по chip: совпадение id и тип MASTER. */
    fun isMyReaction(r: MessageReaction): Boolean {
        val uid = myUserId ?: return false
        // Matches only reactions of type "MASTER", whatever myRole is.
        return r.users.any { it.id == uid && it.type == "MASTER" }
    }

    fun noteTyping() {
        val now = System.currentTimeMillis()
        // Throttles pings to at most one per 3 seconds; calls within that window are dropped, not
        // deferred.
        if (now - lastTypingSent <= 3000) return
        lastTypingSent = now
        socket?.sendTyping()
    }

    fun startEditing(m: ChatMessage) {
        editingMessage = m
        // Loads the message text and entities into the composer and drops any reply, since an edit
        // carries none.
        resetComposer(m.message, m.entities)
        replyTarget = null
    }
    fun cancelEditing() { editingMessage = null; resetComposer() }

    fun submitEdit() {
        val target = editingMessage ?: return
        val (text, ents) = trimmedDraft()
        if (text.isEmpty()) return
        // If the socket rejects the edit, edit mode and draft are kept.
        if (socket?.editMessage(target.id, text, ents) == true) {
            editingMessage = null
            resetComposer()
        }
    }

    // ---- Attachments ----
    fun uploadPhoto(photo: PickedMedia) = attemptUpload(photo, ChatAttachmentType.Image, replyId)

    fun toggleRecording(context: Context, permitted: Boolean = true) {
        if (isRecording) {
            // The callback given to start below follows the same stop-then-upload path.
            val file = voiceRecorder.stop(); isRecording = false
            if (file != null) attemptUpload(file, ChatAttachmentType.Voice, replyId)
        } else {
            if (!permitted) {
                showActionError("Нет доступа к микрофону")
                return
            }
            try {
                voiceRecorder.start(context) {
                    val f = voiceRecorder.stop() ?: return@start
                    isRecording = false
                    attemptUpload(f, ChatAttachmentType.Voice, replyId)
                }
                // Set only after start returned without throwing.
                isRecording = true
            } catch (_: Exception) {
                showActionError("Нет доступа к микрофону")
            }
        }
    }

    fun sendVoice(media: PickedMedia) = attemptUpload(media, ChatAttachmentType.Voice, replyId)

    /**
     * Кружок: отдельная отправка файла с длительностью через CircleApi.
     * replyId — тред-якорь кружка.
     */
    fun sendCircle(file: File, duration: Int) {
        isUploading = true
        // The reply id is captured before launching, so later reply changes don't affect this
        // circle; replyTarget is cleared only on success.
        val replyTo = replyId
        scope.launch {
            try {
                CircleApi.send(room.id, file, duration, replyTo)
                replyTarget = null
            } catch (e: Exception) {
                showActionError(serverMessage(e, "Не удалось отправить кружок"))
            }
            file.delete()   // разовый файл — чистим всегда
            isUploading = false
        }
    }

    /**
     * Медиа из пикера/камеры: до 10 элементов одним ходом — фото/видео при
     * нескольких получают общий albumId, аудио идёт отдельно.
     */
    fun sendMedia(context: Context, items: List<PickedChatMedia>, caption: String) {
        if (items.isEmpty()) return
        val app = context.applicationContext
        // Only images and video count. Two photos plus one audio get an albumId, with the audio
        // uploaded outside the album; one photo plus one audio get none.
        val mediaCount = items.count { it.kind == ChatAttachmentType.Image || it.kind == ChatAttachmentType.Video }
        val albumId = if (mediaCount > 1) UUID.randomUUID().toString() else null
        val replyIdAtSend = replyId
        val threadReplyId = defaultReplyTo
        replyTarget = null
        // Items beyond ChatMediaLimits.MAX_ITEMS are not queued.
        val added = items.take(ChatMediaLimits.MAX_ITEMS).map { OutgoingMedia(it, null) }
        outgoing = outgoing + added
        // Раунды отправки идут по очереди под outgoingMutex; подпись и ответ
        // уходят с первым отправленным элементом.
        uploadScope.launch {
            // A second sendMedia batch waits here until the previous batch's loop ends.
            outgoingMutex.withLock {
                // The caption and reply travel with the first item actually launched; the child
                // nulls them after uploadQueuedMedia returns. Order advances only for launched
                // items, so skipped ones leave no gap.
                var cap: String? = caption.trim().takeIf { it.isNotEmpty() }
                var reply = replyIdAtSend
                var order = 0
                for (item in added) {
                    if (item.cancelled) continue
                    val isAudio = item.picked.kind == ChatAttachmentType.Audio
                    val s = uploadScope.launch {
                        uploadQueuedMedia(item, app, this@ChatRoomViewModel, reply, cap, !isAudio && albumId != null, albumId, order++, threadReplyId)
                        cap = null; reply = null
                    }
                    item.job = s
                    s.join()   // ждём завершения аплоада
                    // Removed after join, whether the upload finished, failed or was cancelled.
                    outgoing = outgoing.filterNot { it.id == item.id }
                }
            }
        }
    }

    fun cancelOutgoing(item: OutgoingMedia) {
        // Items not yet started are skipped by the flag in the sendMedia loop.
        item.cancelled = true
        item.job?.cancel()   // обрывает активную сетевую отправку
        outgoing = outgoing.filterNot { it.id == item.id }
    }

    fun retryUpload() {
        val r = pendingRetry ?: return
        // Reuses the reply id stored with the failed upload, not the current one.
        attemptUpload(r.file, r.type, r.replyTo)
    }

    private fun attemptUpload(file: PickedMedia, type: ChatAttachmentType, replyTo: Int?) {
        isUploading = true; pendingRetry = null
        scope.launch {
            try {
                ChatApi.uploadAttachment(room.id, file, type, replyTo)
                replyTarget = null; actionError = null
            } catch (e: Exception) {
                // Image uploads get the photo message; every other type gets the voice message.
                showActionError(userFacingMessage(
                    e, if (type == ChatAttachmentType.Image) "Не удалось отправить фото" else "Не удалось отправить голосовое"
                ))
                pendingRetry = PendingUpload(file, type, replyTo)
            }
            isUploading = false
        }
    }

    internal fun showActionError(message: String) {
        actionError = message
        errorDismissJob?.cancel()
        // A new error restarts the 4-second timer, and the error is cleared only if no retry is
        // pending by then.
        errorDismissJob = scope.launch { delay(4000); if (pendingRetry == null) actionError = null }
    }

    // ---- Nested types ----
    data class PendingText(
        val id: String = UUID.randomUUID().toString(),
        val text: String,
        val entities: List<MessageEntity> = emptyList(),
        val replyPreview: String?,
        val replyAuthor: String?
    )
    /**
     * Snapshot of a failed upload's arguments, replayed by retryUpload.
     */
    class PendingUpload(val file: PickedMedia, val type: ChatAttachmentType, val replyTo: Int?)

    /**
     * Runs on the screen scope, so its coroutines end with onDisappear.
     */
    private val voiceRecorder = VoiceRecorder(scope)
}
