package ru.renberio.masters.features.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private suspend fun lessonLoadStep7(
    id: Int,
    context: Context,
    lessonState: MutableState<LearnLesson?>,
    loadErrorState: MutableState<String?>,
    playerState: MutableState<ExoPlayer?>
) {
    // Same delegation as lessonLoadStep5; being suspend, it must run inside a coroutine.
    loadLesson(id, context, lessonState, loadErrorState, playerState)
}
