package ru.renberio.masters.features.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

private fun chatVideoPageLambda149Lambda111(state: MutableState<Boolean>): Boolean = state.value

internal fun chatVideoPageLambda149Lambda112(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatVideoPageLambda149Lambda114(state: MutableState<Boolean>): Boolean = state.value

internal fun chatVideoPageLambda149Lambda115(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatVideoPageLambda149Lambda117(state: MutableState<Boolean>): Boolean = state.value

internal fun chatVideoPageLambda149Lambda118(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatVideoPageLambda149Lambda120(state: MutableLongState): Long = state.longValue

private fun chatVideoPageLambda149Lambda123(state: MutableLongState): Long = state.longValue

/**
 * Pending seek fraction; null means no seek is waiting.
 */
private fun chatVideoPageLambda149Lambda126(state: MutableState<Float?>): Float? = state.value

// Seeks the player to the pending fraction of the duration, then clears the pending fraction.
private fun chatVideoPageLambda149Lambda148Lambda147Lambda146(state: MutableState<Float?>, player: ExoPlayer, durationState: MutableLongState) {
    val fraction = chatVideoPageLambda149Lambda126(state)
    // The fraction is taken of the duration in this state, so 0.25 of 120000 yields a seek to
    // 30000; a null fraction skips the seek.
    if (fraction != null) player.seekTo((fraction * chatVideoPageLambda149Lambda123(durationState)).toLong())
    // Cleared even when no seek ran, so each pending fraction is applied at most once.
    chatVideoPageLambda149Lambda127(state, null)
}

/**
 * Any false result from the gallery save gives the failure notice, so callers only need to show
 * the returned text.
 */
suspend fun saveVideoWithNotice(context: Context, path: String): String {
    val saved = saveChatVideoToGallery(context, path)
    return if (saved) "Видео сохранено" else "Не удалось сохранить видео"
}

private fun outgoingMediaBubbleLambda65Lambda64Lambda60(state: MutableState<Bitmap?>, bitmap: Bitmap?) { state.value = bitmap }

private fun mediaSendSheetLambda71(state: MutableState<String>, text: String) { state.value = text }

private fun attachSheetLambda81(state: MutableState<File?>, file: File?) { state.value = file }

private fun attachSheetLambda84(state: MutableState<String>, text: String) { state.value = text }

private fun chatVideoPageLambda149Lambda121(state: MutableLongState, value: Long) { state.longValue = value }

/**
 * Writes the duration state that the seek in the function above scales the fraction by.
 */
internal fun chatVideoPageLambda149Lambda124(state: MutableLongState, value: Long) { state.longValue = value }

private fun chatVideoPageLambda149Lambda127(state: MutableState<Float?>, fraction: Float?) { state.value = fraction }

// Forwards to the attach sheet's lambda body.
fun attachSheetLambda98Forwarder(state: MutableState<*>, file: File, firstLauncher: ManagedActivityResultLauncher<*, *>, secondLauncher: ManagedActivityResultLauncher<*, *>, context: Context, secondState: MutableState<*>, value: Boolean) =
    attachSheetLambda98Lambda97(state, file, firstLauncher, secondLauncher, context, secondState, value)
