package ru.renberio.masters.features.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private suspend fun lessonReload(
    id: Int,
    context: Context,
    lessonState: MutableState<LearnLesson?>,
    loadErrorState: MutableState<String?>,
    playerState: MutableState<ExoPlayer?>
) {
    // Same delegation as lessonLoad; being suspend, it must run inside a coroutine.
    loadLesson(id, context, lessonState, loadErrorState, playerState)
}
