/*
 * Holds one app-wide toast in Compose state. show sets the message and ok flag, replaces any
 * pending hide timer, and clears the text after 1.9 seconds on the main dispatcher.
 */
package ru.renberio.masters.core.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Тост по дизайну (не системный Android-toast).
 * Используй [MasterToast.show] из любого места; текст скрывается через 1.9 с.
 */
object MasterToast {
    var text: String? by mutableStateOf(null)
    var ok: Boolean by mutableStateOf(true)
        private set
    private var job: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    fun show(message: String, ok: Boolean = true) {
        text = message; this.ok = ok
        // Cancelling first lets a quick second show restart the timer, instead of the earlier job
        // hiding the newer message early.
        job?.cancel()
        job = scope.launch { delay(1900); text = null }
    }
}
