/*
 * Waits 1.8 seconds, then clears the notice by setting it to null.
 */
package ru.renberio.masters.features.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun clearNoticeAfterDelay(notice: MutableState<String?>) {
    delay(1_800)
    notice.value = null
}
