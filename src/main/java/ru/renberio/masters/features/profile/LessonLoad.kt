package ru.renberio.masters.features.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private suspend fun lessonLoad(
    id: Int,
    context: Context,
    lessonState: MutableState<LearnLesson?>,
    loadErrorState: MutableState<String?>,
    playerState: MutableState<ExoPlayer?>
) {
    // Forwards every argument unchanged to loadLesson, so any change to loading belongs
    // there.
    loadLesson(id, context, lessonState, loadErrorState, playerState)
}
