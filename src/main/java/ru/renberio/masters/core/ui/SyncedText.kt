package ru.renberio.masters.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class SyncedText(
    val value: TextFieldValue,
    val onValueChange: (TextFieldValue) -> Unit
)

/**
 * Build a TextFieldValue from a plain [text] string synced with an
 * external observable. Preserves selection and avoids infinite update
 * loops between local edits (which immediately notify [onChange]) and
 * external resets (which replace [text]).
 */
@Composable
fun rememberSyncedText(text: String, onChange: (String) -> Unit): SyncedText {
    val state = remember { mutableStateOf(TextFieldValue(text, selection = TextRange(text.length))) }
    val lastSeenText = remember { mutableStateOf(text) }
    /**
     * Only a change coming from outside resets the field, with the caret moved to the end. An echo
     * of our own edit matches state and is skipped, so the selection survives.
     */
    if (text != lastSeenText.value) {
        lastSeenText.value = text
        if (text != state.value.text) {
            state.value = TextFieldValue(text, selection = TextRange(text.length))
        }
    }
    return SyncedText(
        value = state.value,
        onValueChange = remember(onChange) {
            { newValue: TextFieldValue ->
                state.value = newValue
                // Changes to selection or composition alone update state without calling onChange,
                // so cursor moves never notify the observer.
                if (newValue.text != lastSeenText.value) {
                    lastSeenText.value = newValue.text
                    onChange(newValue.text)
                }
            }
        }
    )
}
