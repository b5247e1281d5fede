/*
 * Marks a lesson as watched on the server, reloads it, and opens its quiz if the reloaded lesson
 * has one; other failures become a toast, and the marking flag is cleared afterwards.
 */
package ru.renberio.masters.features.profile

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CancellationException
import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.chat.serverMessage

internal suspend fun markLessonWatched(
    lessonId: Int,
    context: Context,
    lesson: MutableState<LearnLesson?>,
    errorText: MutableState<String?>,
    player: MutableState<ExoPlayer?>,
    showQuiz: MutableState<Boolean>,
    marking: MutableState<Boolean>,
) {
    try {
        LearnApi.watched(lessonId)
        loadLesson(lessonId, context, lesson, errorText, player)
        MasterToast.show("Урок отмечен")
        if (lesson.value?.quiz?.isNotEmpty() == true) showQuiz.value = true
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than showing an error toast.
        if (e is CancellationException) throw e
        MasterToast.show(serverMessage(e, "Не удалось отметить урок"), false)
    }
    marking.value = false
}
