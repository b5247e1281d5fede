/*
 * Sends one picked attachment to the chat room and tracks it on its OutgoingMedia item. It first
 * prepares a temporary file, then uploads it with progress updates, then merges the returned
 * message into the room's sorted message list. After a successful upload it updates the Ref
 * holders: the caption is cleared, the reply target becomes threadReply, and the album index is
 * advanced. Any failure is shown to the user unless the item was cancelled.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.userFacingMessage

private suspend fun ChatRoomViewModel.sendMediaJob(
    item: ChatRoomViewModel.OutgoingMedia,
    app: Context?,
    replyLeft: Ref.ObjectRef<Int?>,
    captionLeft: Ref.ObjectRef<String?>,
    inAlbum: Boolean,
    album: String?,
    albumIndex: Ref.IntRef,
    threadReply: Int?
) {
    var prepared: PreparedChatMedia? = null
    try {
        item.stage = ChatRoomViewModel.OutgoingMedia.Stage.Preparing
        item.progress = 0f
        // If app is null, the `!!` throws, and the generic Exception branch below reports it.
        prepared = ChatMedia.prepare(app!!, item.picked) { item.progress = it }
        // A cancel during preparation ends quietly here, and the finally block still deletes the
        // prepared file.
        if (item.cancelled) return
        item.stage = ChatRoomViewModel.OutgoingMedia.Stage.Uploading
        item.progress = 0f
        // The prepared file's size is used as the total until the upload callback reports its own
        // total.
        item.totalBytes = prepared.file.length()
        val msg = uploadChatMedia(
            roomId = room.id,
            prepared = prepared,
            replyToId = replyLeft.element,
            caption = captionLeft.element,
            mediaGroupId = if (inAlbum) album else null,
            groupIndex = if (inAlbum) albumIndex.element else null,
            isCancelled = { item.cancelled },
            onProgress = { sent, total -> uploadScope.launch {
                item.sentBytes = sent
                item.totalBytes = total
                // For example, 512 of 2048 bytes gives a progress of 0.25.
                item.progress = sent.toFloat() / total
            } }
        )
        captionLeft.element = null // подпись прикладывается только к первому вложению
        replyLeft.element = threadReply
        if (inAlbum) albumIndex.element++
        if (messages.none { it.id == msg.id }) {
            messages = (messages + msg).sortedBy { sortKey(it) }
            if (initialLoadDone) scheduleMarkRead()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not shown to the user as a send error.
        throw e
    } catch (e: ChatMediaException) {
        if (!item.cancelled) showActionError(e.message ?: "Не удалось отправить")
    } catch (e: Exception) {
        if (!item.cancelled) {
            // Anything other than video or audio is named a photo in the error text.
            val what = when (item.picked.kind) {
                ChatAttachmentType.Video -> "видео"
                ChatAttachmentType.Audio -> "аудио"
                else -> "фото"
            }
            showActionError(e.userFacingMessage("Не удалось отправить $what"))
        }
    } finally {
        // This runs on every exit path; prepared is still null if preparation threw.
        prepared?.file?.delete()
    }
}

/** One queued item of a send round; the caption and reply go with the first item only. */
internal suspend fun uploadQueuedMedia(
    item: ChatRoomViewModel.OutgoingMedia,
    app: Context?,
    vm: ChatRoomViewModel,
    replyTo: Int?,
    caption: String?,
    inAlbum: Boolean,
    album: String?,
    albumIndex: Int,
    threadReply: Int?,
) = vm.sendMediaJob(item, app, Ref.ObjectRef<Int?>().apply { element = replyTo },
    Ref.ObjectRef<String?>().apply { element = caption }, inAlbum, album, Ref.IntRef().apply { element = albumIndex }, threadReply)
