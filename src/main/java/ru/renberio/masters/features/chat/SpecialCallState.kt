package ru.renberio.masters.features.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Session state of the special call: whether the assistant is currently active. */
object SpecialCallState {
    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var assistantActive by mutableStateOf(false)
}
