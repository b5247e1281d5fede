/*
 * Sends a lesson's homework text and photos; success shows a toast and calls onDone then dismiss,
 * while failure skips both and puts a message in errorText.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.MutableState

import ru.renberio.masters.core.ui.design.MasterToast
import ru.renberio.masters.features.chat.serverMessage

internal suspend fun submitHomework(
    lesson: LearnLesson,
    onDone: () -> Unit,
    dismiss: () -> Unit,
    text: MutableState<String>,
    photos: MutableState<List<ByteArray>>,
    errorText: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        LearnApi.homework(lesson.id, text.value, photos.value)
        MasterToast.show("Отправлено на проверку. Следующий урок откроется после зачёта")
        onDone()
        dismiss()
    } catch (e: Exception) {
        errorText.value = serverMessage(e, "Не удалось отправить задание")
    }
    // Cleared on both paths so another attempt can be made.
    busy.value = false
}
